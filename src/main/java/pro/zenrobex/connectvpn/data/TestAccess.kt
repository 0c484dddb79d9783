/*
 * Requests test access with an empty form post on the IO dispatcher and returns the profile parsed
 * from the reply.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.testAccess(): Profile = withContext(Dispatchers.IO) {
    // The empty form still gives the POST a body.
    val body = FormBody.Builder().build()
    val req = Api.reqBuilder("/app/api/test-access").post(body).build()
    Api.client.newCall(req).execute().use { resp ->
        val data = Api.body(resp)
        if (!resp.isSuccessful || !data.optBoolean("ok")) {
            throw Api.apiError(resp, data, "Ошибка тестового доступа")
        }
        Api.parseUser(data.getJSONObject("user"))
    }
}
