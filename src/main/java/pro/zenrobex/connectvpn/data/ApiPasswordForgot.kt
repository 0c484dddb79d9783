/*
 * Asks the server to send a recovery code to the trimmed email and returns the message text from
 * its reply.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

internal suspend fun Api.passwordForgot(email: String): String = withContext(Dispatchers.IO) {
    val form = FormBody.Builder().add("email", email.trim()).build()
    client.newCall(reqBuilder("/app/api/password/forgot").post(form).build())
        .execute().use { resp ->
            val root = body(resp)
            if (!resp.isSuccessful || !root.optBoolean("ok")) {
                throw apiError(resp, root, "Не удалось отправить код")
            }
            // optString gives a default instead of throwing when message is absent.
            root.optString("message")
        }
}
