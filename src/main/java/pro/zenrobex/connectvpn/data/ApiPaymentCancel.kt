/*
 * Asks the server, on the IO dispatcher, to cancel the pending payment with this id, and reports
 * whether it was canceled.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

/** Отменить ожидающую оплату. */
suspend fun Api.paymentCancel(paymentId: Long): Boolean = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
        .add("payment_id", paymentId.toString())
        .build()
    Api.client.newCall(Api.reqBuilder("/app/api/payment/cancel").post(form).build()).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) throw Api.apiError(r, j, "Ошибка отмены оплаты")
        j.optJSONObject("user")?.let { Api.parseUser(it) }
        // A successful reply without a canceled field yields false, the same as an explicit
        // refusal.
        j.optBoolean("canceled", false)
    }
}
