/*
 * Posts the trimmed 2FA code to turn off two-factor auth on the IO dispatcher. A non-success
 * status or a missing "ok" flag throws; otherwise the returned user is parsed into a Profile.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.twoFactorDisable(code: String): Profile = withContext(Dispatchers.IO) {
    val body = FormBody.Builder().add("code", code.trim()).build()
    Api.client.newCall(Api.reqBuilder("/app/api/2fa/disable").post(body).build()).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) throw Api.apiError(r, j, "Неверный код 2FA")
        Api.parseUser(j.getJSONObject("user"))
    }
}
