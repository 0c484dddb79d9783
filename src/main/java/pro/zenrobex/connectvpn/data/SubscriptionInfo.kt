/*
 * Holds subscription state: active and lifetime flags, an expiry value, a main link with its type,
 * a list of endpoints, and used and total byte counts that both default to -1.
 */
package pro.zenrobex.connectvpn.data

data class SubscriptionInfo(
    val active: Boolean,
    val lifetime: Boolean,
    val expiryMs: Long,
    val link: String,
    val linkType: String,
    val links: List<SubscriptionEndpoint>,
    val usedBytes: Long = -1L,
    val totalBytes: Long = -1L,
)
