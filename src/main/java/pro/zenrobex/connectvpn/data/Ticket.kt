/*
 * Fetches one support ticket by id on the IO dispatcher and parses the ticket object from the
 * reply.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Api.ticket(id: Long): SupportTicket = withContext(Dispatchers.IO) {
    val req = Api.reqBuilder("/app/api/tickets/$id").get().build()
    Api.client.newCall(req).execute().use { resp ->
        val data = Api.body(resp)
        if (!resp.isSuccessful || !data.optBoolean("ok")) {
            throw Api.apiError(resp, data, "Не удалось загрузить обращение")
        }
        // getJSONObject throws if the ticket key is missing, unlike the opt calls.
        Api.parseTicket(data.getJSONObject("ticket"))
    }
}
