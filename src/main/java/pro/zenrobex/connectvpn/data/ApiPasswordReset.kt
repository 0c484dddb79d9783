/*
 * Sets a new password from the email and recovery code on the IO dispatcher, returning nothing and
 * throwing when the reply is not ok.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

internal suspend fun Api.passwordReset(
    email: String,
    code: String,
    password: String,
    confirmation: String,
) {
    withContext(Dispatchers.IO) {
        // Email and code are trimmed, while both passwords go as typed, and this code does not
        // compare them.
        val form = FormBody.Builder()
            .add("email", email.trim())
            .add("code", code.trim())
            .add("password", password)
            .add("password_confirmation", confirmation)
            .build()
        client.newCall(reqBuilder("/app/api/password/reset").post(form).build())
            .execute().use { resp ->
                val root = body(resp)
                if (!resp.isSuccessful || !root.optBoolean("ok")) {
                    throw apiError(resp, root, "Не удалось сменить пароль")
                }
            }
    }
}
