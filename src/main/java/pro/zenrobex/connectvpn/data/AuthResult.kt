/*
 * Holds an auth outcome: the profile, the email-verification and 2FA flags, and a login token.
 */
package pro.zenrobex.connectvpn.data

data class AuthResult(
    val profile: Profile?,
    val needsEmailVerification: Boolean,
    val isNewRegistration: Boolean = false,
    val needs2fa: Boolean = false,
    val loginToken: String? = null,
)
