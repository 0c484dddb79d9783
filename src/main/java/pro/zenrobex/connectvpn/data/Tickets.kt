/*
 * Lists open or closed support tickets on the IO dispatcher and updates the shared
 * Session.emailVerified flag from the reply.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Api.tickets(closed: Boolean): SupportTicketsResult = withContext(Dispatchers.IO) {
    val status = if (closed) "closed" else "open"
    val req = Api.reqBuilder("/app/api/tickets?status=$status").get().build()
    Api.client.newCall(req).execute().use { resp ->
        val data = Api.body(resp)
        if (!resp.isSuccessful || !data.optBoolean("ok")) {
            throw Api.apiError(resp, data, "Не удалось загрузить обращения")
        }
        // If the reply omits email_verified, the current session value is kept, so the flag
        // changes only when the server sends it.
        val email = data.optBoolean("email_verified", Session.emailVerified)
        Session.emailVerified = email
        SupportTicketsResult(email, Api.parseTickets(data.optJSONArray("tickets")))
    }
}
