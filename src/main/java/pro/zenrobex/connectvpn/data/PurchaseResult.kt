/*
 * Holds a paid flag, method and numeric id; paymentUrl and qrContent may be null, and inApp
 * defaults to false.
 */
package pro.zenrobex.connectvpn.data

data class PurchaseResult(
    val paid: Boolean,
    val method: String,
    val paymentId: Long,
    val paymentUrl: String?,
    val qrContent: String? = null,
    val inApp: Boolean = false
)
