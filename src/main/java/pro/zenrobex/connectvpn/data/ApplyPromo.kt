/*
 * Submits a trimmed promo code and returns the server message together with the refreshed profile.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.applyPromo(code: String): PromoApplyResult = withContext(Dispatchers.IO) {
    val form = FormBody.Builder().add("code", code.trim()).build()
    Api.client.newCall(Api.reqBuilder("/app/api/promo/apply").post(form).build()).execute().use { r ->
        val j = Api.body(r)
        // A missing ok flag reads as false, so even an HTTP 200 reply without ok set to true is
        // treated as a failure.
        if (!r.isSuccessful || !j.optBoolean("ok")) {
            throw Api.apiError(r, j, "Не удалось применить промокод")
        }
        PromoApplyResult(
            message = j.optString("message", "Промокод применён"),
            profile = Api.parseUser(j.getJSONObject("user")),
        )
    }
}
