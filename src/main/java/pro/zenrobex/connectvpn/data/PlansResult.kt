/*
 * Groups a currency, payment target and first-discount flag with a plan list.
 */
package pro.zenrobex.connectvpn.data

data class PlansResult(
    val currency: String,
    val paymentTarget: String,
    val firstDiscount: Boolean,
    val plans: List<Plan>,
)
