/*
 * Asks the server to resend the email verification code with an empty POST and returns its
 * message.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.emailResendCode(): String = withContext(Dispatchers.IO) {
    Api.client.newCall(
        Api.reqBuilder("/app/api/email/resend-code").post(FormBody.Builder().build()).build()
    ).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) {
            throw Api.apiError(r, j, "Не удалось отправить код")
        }
        // The default text is returned when the reply has no message.
        j.optString("message", "Код отправлен на почту.")
    }
}
