/*
 * Posts a trimmed reply to support ticket id on the IO dispatcher and returns the updated ticket
 * from the response.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

/** POST /app/api/tickets/{id}/reply (body=…) → {ok, ticket}. */
suspend fun Api.replyTicket(id: Long, body: String): SupportTicket = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
        .add("body", body.trim())
        .build()
    Api.client.newCall(
        Api.reqBuilder("/app/api/tickets/$id/reply").post(form).build(),
    ).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) {
            throw Api.apiError(r, j, "Не удалось отправить сообщение")
        }
        // A successful reply without a ticket object makes getJSONObject throw a JSONException,
        // not the API error.
        Api.parseTicket(j.getJSONObject("ticket"))
    }
}
