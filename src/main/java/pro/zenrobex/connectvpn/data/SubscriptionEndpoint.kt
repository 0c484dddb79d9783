/*
 * Holds one subscription link with its label and an order number that defaults to Int.MAX_VALUE,
 * the largest Int.
 */
package pro.zenrobex.connectvpn.data

data class SubscriptionEndpoint(
    val link: String,
    val label: String,
    val order: Int = Int.MAX_VALUE,
)
