/*
 * Checks a recovery code against an email on the IO dispatcher. It returns nothing, so success is
 * simply the absence of an exception.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

// ── password recovery ─────────────────────────────────────────────────────
internal suspend fun Api.passwordCheckCode(email: String, code: String) {
    withContext(Dispatchers.IO) {
        // Both fields are trimmed before sending.
        val form = FormBody.Builder()
            .add("email", email.trim())
            .add("code", code.trim())
            .build()
        client.newCall(reqBuilder("/app/api/password/code").post(form).build())
            .execute().use { resp ->
                val root = body(resp)
                // The reply body is used only for its ok flag and the error path.
                if (!resp.isSuccessful || !root.optBoolean("ok")) {
                    throw apiError(resp, root, "Неверный или устаревший код")
                }
            }
    }
}
