/*
 * Requests a payout and maps the reply to a WithdrawCreateResult. Amount, method and destination
 * are always sent; the bank, cardholder and network fields are sent only when given.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.createWithdrawal(
    amount: Double,
    method: String,
    destination: String,
    bankId: String?,
    cardholder: String?,
    network: String?,
): WithdrawCreateResult = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
        .add("amount", amount.toString())
        .add("method", method)
        .add("destination", destination.trim())
        .apply {
            // Null or blank values are left out of the form entirely.
            if (!bankId.isNullOrBlank()) add("bank_id", bankId)
            if (!cardholder.isNullOrBlank()) add("cardholder", cardholder.trim())
            if (!network.isNullOrBlank()) add("network", network.trim())
        }
        .build()
    Api.client.newCall(Api.reqBuilder("/app/api/withdraw/create").post(form).build()).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) {
            throw Api.apiError(r, j, "Ошибка создания выплаты")
        }
        j.optJSONObject("user")?.let { Api.parseUser(it) }
        // Absent fields fall back to 0, 0.0 or an empty string rather than failing.
        WithdrawCreateResult(
            payoutId = j.optLong("payout_id", 0L),
            status = j.optString("status"),
            fee = j.optDouble("fee", 0.0),
            receiveAmount = j.optDouble("receive_amount", 0.0),
            message = j.optString("message"),
        )
    }
}
