/*
 * Saves the trimmed country code and phone as a form post on the IO dispatcher, then returns the
 * profile parsed from the reply.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.savePhone(countryCode: String, phone: String): Profile = withContext(Dispatchers.IO) {
    val body = FormBody.Builder()
        .add("country_code", countryCode.trim())
        .add("phone", phone.trim())
        .build()
    val req = Api.reqBuilder("/app/api/phone").post(body).build()
    Api.client.newCall(req).execute().use { resp ->
        val data = Api.body(resp)
        // Fails unless the HTTP status succeeds and the body's ok flag is also true.
        if (!resp.isSuccessful || !data.optBoolean("ok")) {
            throw Api.apiError(resp, data, "Не удалось сохранить номер")
        }
        Api.parseUser(data.getJSONObject("user"))
    }
}
