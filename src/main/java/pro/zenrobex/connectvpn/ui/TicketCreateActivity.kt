/*
 * Collects a subject, a body and an optional picked file, then sends them as a support ticket
 * through Api.createTicket. The picker callback loads the file on the IO dispatcher into
 * attachName and attachBytes, which send later reads. A new successful pick replaces both values.
 * The send button is disabled while a request runs, and the screen closes only when the request
 * succeeds.
 */
package pro.zenrobex.connectvpn.ui

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.createTicket
import pro.zenrobex.connectvpn.databinding.ActivityTicketCreateBinding

class TicketCreateActivity : AppCompatActivity() {

    companion object {
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes; a file of exactly this size is still accepted.
         */
        private const val MAX_ATTACHMENT_BYTES = 20L * 1024 * 1024
    }

    private lateinit var b: ActivityTicketCreateBinding
    /**
     * Set together with attachBytes only after a successful pick; a failed pick leaves any earlier
     * attachment in place, so both are either null or filled.
     */
    private var attachName: String? = null
    private var attachBytes: ByteArray? = null

    private val pickFile = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        lifecycleScope.launch {
            // Content resolver queries and the full byte read run off the main thread; the result
            // is applied back on the main thread. A file that cannot be read counts as no file.
            val loaded = withContext(Dispatchers.IO) { runCatching { readAttachment(uri) }.getOrNull() }
            if (loaded == null) {
                Toast.makeText(this@TicketCreateActivity, getString(R.string.tickets_send_fail), Toast.LENGTH_SHORT).show()
                return@launch
            }
            attachName = loaded.first
            attachBytes = loaded.second
            b.attachName.visibility = View.VISIBLE
            b.attachName.text = getString(R.string.tickets_attach_picked, loaded.first)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityTicketCreateBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.backBtn.setOnClickListener { finish() }
        b.attachBtn.setOnClickListener { pickFile.launch("*/*") }
        b.sendBtn.setOnClickListener { send() }
    }

    private fun send() {
        // Trimming first means a field holding only spaces counts as empty and blocks sending.
        val subject = b.subjectInput.text?.toString().orEmpty().trim()
        val body = b.bodyInput.text?.toString().orEmpty().trim()
        if (subject.isBlank() || body.isBlank()) {
            Toast.makeText(this, getString(R.string.tickets_send_fail), Toast.LENGTH_SHORT).show()
            return
        }
        // Stops a second tap from sending a duplicate ticket while the first request is running;
        // it is enabled again on both outcomes.
        b.sendBtn.isEnabled = false
        lifecycleScope.launch {
            // Any exception from createTicket becomes the failure toast; the returned value itself
            // is not inspected.
            val ok = runCatching {
                Api.createTicket(subject, body, attachName, attachBytes)
            }
            b.sendBtn.isEnabled = true
            if (ok.isSuccess) {
                Toast.makeText(this@TicketCreateActivity, getString(R.string.tickets_send_ok), Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this@TicketCreateActivity, getString(R.string.tickets_send_fail), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun readAttachment(uri: Uri): Pair<String, ByteArray>? {
        // Takes the display name from the first row; a null cursor, an empty cursor, a missing
        // column or a null value all fall back to "file".
        val name = contentResolver.query(uri, null, null, null, null)?.use { c ->
            val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (c.moveToFirst() && col >= 0) c.getString(col) else null
        } ?: "file"
        // A stream that cannot be opened, or a file over MAX_ATTACHMENT_BYTES, makes the whole pick
        // fail, and the caller then shows the failure toast.
        val bytes = contentResolver.openInputStream(uri)?.source()?.buffer()?.use {
            // request returns true only if at least MAX_ATTACHMENT_BYTES + 1 bytes can be
            // buffered, so a 20,971,521-byte file yields null while smaller files are read whole.
            if (it.request(MAX_ATTACHMENT_BYTES + 1)) null else it.readByteArray()
        } ?: return null
        return name to bytes
    }
}
