/*
 * Submits a trimmed 2FA code as a form post on the IO dispatcher and returns the profile parsed
 * from the reply on success.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.twoFactorConfirm(code: String): Profile = withContext(Dispatchers.IO) {
    val body = FormBody.Builder()
        .add("code", code.trim())
        .build()
    val req = Api.reqBuilder("/app/api/2fa/confirm").post(body).build()
    Api.client.newCall(req).execute().use { resp ->
        val data = Api.body(resp)
        if (!resp.isSuccessful || !data.optBoolean("ok")) {
            // A non-2xx status or a missing or false ok flag ends here, and the response and body
            // are passed to Api.apiError.
            throw Api.apiError(resp, data, "Неверный код 2FA")
        }
        Api.parseUser(data.getJSONObject("user"))
    }
}
