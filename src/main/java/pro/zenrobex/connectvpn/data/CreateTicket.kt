/*
 * Opens a support ticket by posting a multipart form with the trimmed subject and body and an
 * optional file, and returns the ticket parsed from the reply.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun Api.createTicket(
    subject: String,
    body: String,
    fileName: String?,
    fileBytes: ByteArray?,
): SupportTicket = withContext(Dispatchers.IO) {
    val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("subject", subject.trim())
        .addFormDataPart("body", body.trim())
    // Both the name and the bytes are needed; with only one of them, the ticket is sent without a
    // file.
    if (fileName != null && fileBytes != null) {
        // The file is sent as generic octet-stream data, whatever its name.
        mb.addFormDataPart(
            "attachments[]",
            fileName,
            fileBytes.toRequestBody("application/octet-stream".toMediaType()),
        )
    }
    Api.client.newCall(Api.reqBuilder("/app/api/tickets").post(mb.build()).build()).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) {
            throw Api.apiError(r, j, "Не удалось отправить обращение")
        }
        Api.parseTicket(j.getJSONObject("ticket"))
    }
}
