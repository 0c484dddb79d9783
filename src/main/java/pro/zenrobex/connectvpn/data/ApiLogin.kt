/*
 * Logs in with a trimmed email and an untouched password on the IO dispatcher, saving the token
 * and returning the parsed profile.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

internal suspend fun Api.login(email: String, password: String): Profile = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
        .add("email", email.trim())
        .add("password", password)
        .build()
    client.newCall(reqBuilder("/app/api/login").post(form).build()).execute().use { resp ->
        val root = body(resp)
        if (!resp.isSuccessful || !root.optBoolean("ok")) {
            throw apiError(resp, root, "Неверный email или пароль")
        }
        // This runs before the user is parsed, so the token is kept even if the user object then
        // fails to parse.
        saveToken(root)
        parseUser(root.getJSONObject("user"))
    }
}
