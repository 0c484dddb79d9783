/*
 * Holds a text message together with a Profile as one immutable value.
 */
package pro.zenrobex.connectvpn.data

data class PromoApplyResult(
    val message: String,
    val profile: Profile
)
