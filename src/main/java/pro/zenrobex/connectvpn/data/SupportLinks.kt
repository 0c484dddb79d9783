/*
 * Loads the site and Telegram support addresses on the IO dispatcher, falling back to fixed
 * defaults so that neither field ends up blank.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Api.supportLinks(): SupportLinks = withContext(Dispatchers.IO) {
    val req = Api.reqBuilder("/app/api/support-links").get().build()
    Api.client.newCall(req).execute().use { resp ->
        val data = Api.body(resp)
        if (!resp.isSuccessful || !data.optBoolean("ok")) {
            throw ApiException("Не удалось загрузить ссылки поддержки")
        }
        SupportLinks(
            data.optString("site_url", "https://site.example").ifBlank { "https://site.example" },
            data.optString("telegram_url", "t.me/example_helpdesk").ifBlank { "t.me/example_helpdesk" },
        )
    }
}

data class SupportLinks(
    val siteUrl: String,
    val telegramUrl: String,
)
