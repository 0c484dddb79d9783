package pro.zenrobex.connectvpn.data

/**
 * Both URLs are plain strings, and nothing here checks their format.
 */
data class SupportLinks(
    val siteUrl: String,
    val telegramUrl: String,
)
