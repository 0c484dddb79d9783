/*
 * Polls one payment with a GET that carries the id in the query, on the IO dispatcher. Returns its
 * status, paid and active flags, expiry and subscription links, and raises the API error on a
 * failed status or a false ok.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Статус оплаты и ссылка подключения.
 */
suspend fun Api.paymentStatus(paymentId: Long): PaymentStatusResult = withContext(Dispatchers.IO) {
    val req = Api.reqBuilder("/app/api/payment/status?payment_id=$paymentId").get().build()
    Api.client.newCall(req).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) throw Api.apiError(r, j, "Ошибка проверки оплаты")
        PaymentStatusResult(
            status = j.optString("status"),
            paid = j.optBoolean("paid"),
            active = j.optBoolean("active"),
            expiryMs = j.optLong("expiry_ms"),
            link = j.optString("link"),
            linkType = j.optString("link_type"),
            links = Api.parseSubscriptionLinks(j),
        )
    }
}
