/*
 * Shows one support ticket's message thread and lets the user post replies to it. onCreate wires
 * the views and adapter, then load fetches the ticket whose id came in the intent. reply sends the
 * trimmed input and refreshes the list from the ticket that Api.replyTicket returns. Both calls
 * run in lifecycleScope, and runCatching turns any thrown exception into a toast.
 */
package pro.zenrobex.connectvpn.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.SupportTicketMessage
import pro.zenrobex.connectvpn.data.replyTicket
import pro.zenrobex.connectvpn.data.ticket
import pro.zenrobex.connectvpn.databinding.ActivityTicketShowBinding

/** Single conversation: the message thread plus a reply box (hidden unless the ticket is open). */
class TicketShowActivity : AppCompatActivity() {
    /**
     * Intent extra key; callers must store the ticket id under it as a Long.
     */
    companion object { const val EXTRA_ID = "ticket_id" }

    private lateinit var binding: ActivityTicketShowBinding
    private val adapter = MessageAdapter()
    /**
     * Read from the intent on every access; a missing extra yields 0, which load rejects.
     */
    private val ticketId get() = intent.getLongExtra(EXTRA_ID, 0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTicketShowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backBtn.setOnClickListener { finish() }
        binding.messagesList.layoutManager = LinearLayoutManager(this)
        binding.messagesList.adapter = adapter
        binding.replyBtn.setOnClickListener { reply() }
        load()
    }

    private fun load() {
        // Non-positive ids close the screen before any request is made.
        if (ticketId <= 0) { finish(); return }
        lifecycleScope.launch {
            // A thrown exception becomes null here, so a failed load shows a toast and closes the
            // screen.
            val ticket = runCatching { Api.ticket(ticketId) }.getOrNull()
                ?: run {
                    Toast.makeText(this@TicketShowActivity, getString(R.string.tickets_load_fail), Toast.LENGTH_SHORT).show()
                    finish(); return@launch
                }
            binding.subject.text = ticket.subject
            adapter.submit(ticket.messages)
            // Only the exact string "open" shows the reply box; any other status, including other
            // casing, hides it.
            binding.replyBox.visibility = if (ticket.status == "open") View.VISIBLE else View.GONE
        }
    }

    private fun reply() {
        // Null text becomes empty, and trimming makes whitespace-only input count as blank below.
        val body = binding.replyInput.text?.toString()?.trim().orEmpty()
        if (body.isBlank()) return
        // Disabled for the duration of the request so a second tap cannot send a duplicate; it is
        // re-enabled before checking the result.
        binding.replyBtn.isEnabled = false
        lifecycleScope.launch {
            val ticket = runCatching { Api.replyTicket(ticketId, body) }.getOrNull()
            binding.replyBtn.isEnabled = true
            if (ticket == null) {
                Toast.makeText(this@TicketShowActivity, getString(R.string.tickets_send_fail), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Cleared only on success, so text from a failed send stays in the box.
            binding.replyInput.setText("")
            adapter.submit(ticket.messages)
            Toast.makeText(this@TicketShowActivity, getString(R.string.tickets_reply_ok), Toast.LENGTH_SHORT).show()
        }
    }

    private inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.Holder>() {
        private var items: List<SupportTicketMessage> = emptyList()

        fun submit(newItems: List<SupportTicketMessage>) {
            items = newItems
            // Replaces the whole list and rebinds every row, with no diffing.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ticket_message, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])
        override fun getItemCount(): Int = items.size

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            private val author: TextView = view.findViewById(R.id.message_author)
            private val body: TextView = view.findViewById(R.id.message_body)

            fun bind(message: SupportTicketMessage) {
                author.setText(if (message.isStaff) R.string.tickets_staff else R.string.tickets_you)
                body.text = message.body
            }
        }
    }
}
