/*
 * Completes a 2FA login by posting the trimmed login token and code on the IO dispatcher. A failed
 * status or a missing "ok" flag throws.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.twoFactorVerifyLogin(loginToken: String, code: String): AuthResult = withContext(Dispatchers.IO) {
    val body = FormBody.Builder().add("login_token", loginToken.trim())
        .add("code", code.trim()).build()
    Api.client.newCall(Api.reqBuilder("/app/api/2fa/verify-login").post(body).build()).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) throw Api.apiError(r, j, "Неверный или просроченный код 2FA")
        // The token is saved only after the success check passes. The result leaves needs2fa false
        // and loginToken null through their defaults.
        Api.saveToken(j)
        AuthResult(
            Api.parseUser(j.getJSONObject("user")),
            j.optBoolean("needs_email_verification"),
            j.optBoolean("is_new_registration"),
        )
    }
}
