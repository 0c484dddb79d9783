/*
 * Posts an empty form to skip email verification and returns the updated profile parsed from the
 * reply, raising any failure through Api.apiError.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun Api.emailSkip(): Profile = withContext(Dispatchers.IO) {
    Api.client.newCall(
        Api.reqBuilder("/app/api/email/skip").post(FormBody.Builder().build()).build()
    ).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) throw Api.apiError(r, j, "Ошибка")
        Api.parseUser(j.getJSONObject("user"))
    }
}
