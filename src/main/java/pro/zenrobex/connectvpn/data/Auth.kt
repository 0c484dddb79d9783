/*
 * Signs a user in or registers them with an email and password. A successful reply either asks for
 * a second factor, which gives only a login token, or is passed to Api.saveToken and gives the
 * parsed profile and flags.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.auth(email: String, password: String): AuthResult = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
        .add("email", email.trim())
        .add("password", password)
        .build()
    Api.client.newCall(Api.reqBuilder("/app/api/auth").post(form).build()).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) {
            throw Api.apiError(r, j, "Ошибка входа или регистрации")
        }
        // This branch skips Api.saveToken and leaves the profile null.
        if (j.optBoolean("needs_2fa")) {
            AuthResult(
                profile = null,
                needsEmailVerification = false,
                needs2fa = true,
                loginToken = j.optString("login_token"),
            )
        } else {
            // This runs before user is parsed, even if getJSONObject then throws.
            Api.saveToken(j)
            AuthResult(
                profile = Api.parseUser(j.getJSONObject("user")),
                needsEmailVerification = j.optBoolean("needs_email_verification"),
                isNewRegistration = j.optBoolean("is_new_registration"),
            )
        }
    }
}
