/*
 * Shows the user's support tickets, either the open list or the archive, depending on a boolean
 * intent extra. onCreate wires the static views and buttons once. onResume calls loadTickets,
 * which fetches from Api.tickets inside lifecycleScope and then shows a failure toast, the e-mail
 * verification box, or the ticket list. Tapping a row opens TicketShowActivity with the ticket id.
 * The archive button either starts a second instance of this activity with the extra set, or
 * finishes when already in archive mode.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Intent
import android.net.Uri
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
import pro.zenrobex.connectvpn.data.SupportTicket
import pro.zenrobex.connectvpn.data.tickets
import pro.zenrobex.connectvpn.databinding.ActivityTicketsBinding

class TicketsActivity : AppCompatActivity() {
    private lateinit var viewBinding: ActivityTicketsBinding
    /**
     * The adapter is built when the activity is constructed, before viewBinding exists; the
     * openTicket reference only runs on row clicks, which happen after onCreate.
     */
    private val adapter = TicketAdapter(::openTicket)
    /**
     * The getter re-reads the intent on every access; a missing extra counts as false, so a plain
     * launch shows open tickets.
     */
    private val archiveMode: Boolean get() = intent.getBooleanExtra(EXTRA_ARCHIVE, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityTicketsBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        viewBinding.backBtn.setOnClickListener { finish() }
        viewBinding.languageBtn.setOnClickListener { LanguageManager.showPicker(this) }
        LanguageManager.applyToButton(viewBinding.languageBtn)
        viewBinding.title.setText(if (archiveMode) R.string.tickets_archive_title else R.string.tickets_title)
        viewBinding.empty.setText(if (archiveMode) R.string.tickets_archive_empty else R.string.tickets_empty)
        // The create button is hidden in the archive, so new tickets can only be started from the
        // open list.
        viewBinding.createBtn.visibility = if (archiveMode) View.GONE else View.VISIBLE
        viewBinding.archiveBtn.setText(if (archiveMode) R.string.tickets_open_list else R.string.tickets_archive)
        viewBinding.ticketsList.layoutManager = LinearLayoutManager(this)
        viewBinding.ticketsList.adapter = adapter
        viewBinding.siteBtn.setOnClickListener { openSite() }
        viewBinding.archiveBtn.setOnClickListener {
            // The archive is a separate instance stacked on top of the open list; finishing it
            // returns to that list, whose onResume reloads it.
            if (archiveMode) finish() else startActivity(Intent(this, TicketsActivity::class.java).putExtra(EXTRA_ARCHIVE, true))
        }
        viewBinding.createBtn.setOnClickListener { startActivity(Intent(this, TicketCreateActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        LanguageManager.applyToButton(viewBinding.languageBtn)
        // Loading here rather than in onCreate refreshes the list each time the user returns from
        // creating or viewing a ticket.
        loadTickets()
    }

    private fun loadTickets() {
        viewBinding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            // runCatching turns any exception from the request into null, so every failure ends in
            // the toast branch and the rows already shown stay unchanged.
            val result = runCatching { Api.tickets(archiveMode) }.getOrNull()
            // The spinner is hidden before branching, so it disappears on all three outcomes.
            viewBinding.loading.visibility = View.GONE
            if (result == null) {
                Toast.makeText(this@TicketsActivity, getString(R.string.tickets_load_fail), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Open tickets are only listed once the e-mail address is verified
            if (!result.emailVerified && !archiveMode) {
                viewBinding.verifyBox.visibility = View.VISIBLE
                viewBinding.listBox.visibility = View.GONE
                viewBinding.bottomBar.visibility = View.GONE
                return@launch
            }
            viewBinding.verifyBox.visibility = View.GONE
            viewBinding.listBox.visibility = View.VISIBLE
            viewBinding.bottomBar.visibility = View.VISIBLE
            adapter.submit(result.tickets)
            viewBinding.empty.visibility = if (result.tickets.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun openTicket(ticket: SupportTicket) {
        startActivity(Intent(this, TicketShowActivity::class.java).putExtra(TicketShowActivity.EXTRA_ID, ticket.id))
    }

    private fun openSite() {
        val url = "https://vpn-site.example"
        try {
            // startActivity throws when no app can handle the URL; the catch turns that into a
            // toast instead of a crash.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            Toast.makeText(this, getString(R.string.support_open_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private class TicketAdapter(private val onClick: (SupportTicket) -> Unit) : RecyclerView.Adapter<TicketAdapter.Holder>() {
        private var items: List<SupportTicket> = emptyList()

        /**
         * The whole list reference is replaced and every row is redrawn; there is no diffing, so
         * each load rebinds all items.
         */
        fun submit(newItems: List<SupportTicket>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Indexing is in range because getItemCount reports items.size for the same list.
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        /**
         * Holder is inner so bind can reach the adapter's onClick.
         */
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            private val subject: TextView = view.findViewById(R.id.ticket_subject)
            private val meta: TextView = view.findViewById(R.id.ticket_meta)

            fun bind(ticket: SupportTicket) {
                subject.text = ticket.subject
                // ISO timestamp shown as "yyyy-MM-dd HH:mm"
                meta.text = ticket.lastMessageAt.replace('T', ' ').take(16)
                // The listener is reset on every bind, so a recycled row opens the ticket it
                // currently displays.
                itemView.setOnClickListener { onClick(ticket) }
            }
        }
    }

    companion object {
        /**
         * This key is written by the archive button and read by archiveMode.
         */
        const val EXTRA_ARCHIVE = "archive"
    }
}
