/*
 * Value holder for a status string, paid and active flags, millisecond expiry, and links.
 */
package pro.zenrobex.connectvpn.data

data class PaymentStatusResult(
    val status: String, val paid: Boolean, val active: Boolean,
    val expiryMs: Long, val link: String, val linkType: String,
    val links: List<SubscriptionEndpoint>,
)
