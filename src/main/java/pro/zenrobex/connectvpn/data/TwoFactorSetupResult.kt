/*
 * Holds the three strings from a two-factor setup step: the secret, the otpauth value and a
 * message.
 */
package pro.zenrobex.connectvpn.data

data class TwoFactorSetupResult(
    val secret: String,
    val otpauth: String,
    val message: String,
)
