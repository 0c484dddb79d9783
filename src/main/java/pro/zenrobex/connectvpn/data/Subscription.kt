/*
 * Reads the subscription status on the IO dispatcher into a SubscriptionInfo. Both traffic fields
 * come from the pair that Api.resolveTraffic derives from the body, the link and the link type.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Api.subscription(): SubscriptionInfo = withContext(Dispatchers.IO) {
    val req = Api.reqBuilder("/app/api/subscription").get().build()
    Api.client.newCall(req).execute().use { resp ->
        val data = Api.body(resp)
        if (!resp.isSuccessful || !data.optBoolean("ok")) {
            // The thrown exception carries only this fixed message, not the response or the body.
            throw ApiException("Ошибка статуса подписки")
        }
        val link = data.optString("link")
        val linkType = data.optString("link_type")
        val traffic = Api.resolveTraffic(data, link, linkType)
        // Absent flags read as false and an absent expiry_ms reads as 0.
        SubscriptionInfo(
            data.optBoolean("active"),
            data.optBoolean("lifetime"),
            data.optLong("expiry_ms"),
            link,
            linkType,
            Api.parseSubscriptionLinks(data),
            traffic.first,
            traffic.second,
        )
    }
}
