/*
 * Starts 2FA setup with an empty-form POST on the IO dispatcher and returns the secret, otpauth
 * and message strings. A failed status or a false "ok" throws the error built by Api.apiError.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.twoFactorSetup(): TwoFactorSetupResult = withContext(Dispatchers.IO) {
    Api.client.newCall(Api.reqBuilder("/app/api/2fa/setup").post(FormBody.Builder().build()).build())
        .execute().use { r ->
            val j = Api.body(r)
            if (!r.isSuccessful || !j.optBoolean("ok")) throw Api.apiError(r, j, "Не удалось начать настройку 2FA")
            TwoFactorSetupResult(j.optString("secret"), j.optString("otpauth"), j.optString("message"))
        }
}
