/*
 * Sends a trimmed verification code on the IO dispatcher and returns the parsed user with a trial
 * flag, throwing when the reply is not ok.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

internal suspend fun Api.emailVerifyCode(code: String): EmailVerifyResult = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
        .add("code", code.trim())
        .build()
    client.newCall(reqBuilder("/app/api/email/verify-code").post(form).build())
        .execute().use { resp ->
            val root = body(resp)
            if (!resp.isSuccessful || !root.optBoolean("ok")) {
                throw apiError(resp, root, "Неверный или просроченный код")
            }
            val user = parseUser(root.getJSONObject("user"))
            // A missing trial_granted field reads as false, not as an error.
            EmailVerifyResult(user, root.optBoolean("trial_granted"))
        }
}
