/*
 * Posts a tariff payment to whatever endpoint path the caller passes, sending plan and use_balance
 * as 1 or 0 on the IO dispatcher, and maps the JSON reply to a PurchaseResult. A failed HTTP
 * status or a false ok raises the API error instead.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

/** Общий запрос оплаты тарифа: plan, use_balance → результат покупки. */
internal suspend fun payCall(plan: String, useBalance: Boolean, path: String): PurchaseResult = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
        .add("plan", plan)
        .add("use_balance", if (useBalance) "1" else "0")
        .build()
    Api.client.newCall(Api.reqBuilder(path).post(form).build()).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) throw Api.apiError(r, j, "Ошибка оплаты")
        j.optJSONObject("user")?.let { Api.parseUser(it) }
        // A missing or blank payment_url or qr_content becomes null, and a missing payment_id
        // becomes 0.
        PurchaseResult(
            paid = j.optBoolean("paid"),
            method = j.optString("method"),
            paymentId = j.optLong("payment_id", 0L),
            paymentUrl = j.optString("payment_url").ifBlank { null },
            qrContent = j.optString("qr_content").ifBlank { null },
            inApp = j.optBoolean("in_app", j.optString("method") == "rollypay"),
        )
    }
}
