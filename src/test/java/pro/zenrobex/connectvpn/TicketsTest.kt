/*
 * Exercises the support ticket screens against the test server. It covers the open list and the
 * archive, a ticket's thread and reply box, and creating a ticket with an attachment picked
 * through the content resolver. It also covers the refusals for an unverified account and for
 * missing fields. Tickets are created through Api.createTicket and then changed directly in
 * server.tickets, so the screens see status changes and staff messages without any UI for them.
 */
package pro.zenrobex.connectvpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.FileNotFoundException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.createTicket
import pro.zenrobex.connectvpn.ui.TicketCreateActivity
import pro.zenrobex.connectvpn.ui.TicketShowActivity
import pro.zenrobex.connectvpn.ui.TicketsActivity
import stubs.server.TicketMessage

class TicketsTest : AppTestBase() {

    /** Texts of [textId] in the rows the list [listId] shows. */
    private fun Activity.rows(listId: Int, textId: Int): List<String> {
        val list = findViewById<RecyclerView>(listId)
        // A RecyclerView has no child rows until it is measured and laid out. The 1080 by 5000
        // pixel box is tall enough for every row these tests create.
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId).text.toString() }
    }

    /**
     * Creates the ticket through the app's API, then returns the server's record with that
     * subject. single throws if no ticket or more than one has that subject, so subjects must be
     * unique within a test.
     */
    private fun ticket(subject: String) = runBlocking { Api.createTicket(subject, "Help", null, null) }
        .let { server.tickets.values.single { t -> t.subject == subject } }

    @Test
    fun openListArchiveSiteAndOpeningATicket() {
        signedIn()
        val open = ticket("VPN is slow")
        // Closing a ticket on the server moves it out of the open list and into the archive.
        ticket("Old question").status = "closed"
        val list = launch(TicketsActivity::class.java)
        waitUntil { list.rows(R.id.tickets_list, R.id.ticket_subject) == listOf("VPN is slow") }
        list.findViewById<RecyclerView>(R.id.tickets_list).getChildAt(0).performClick()
        val show = nextStarted(list)
        assertEquals(TicketShowActivity::class.java.name, show.component?.className)
        // The ticket screen receives the ticket id as a long extra; 0 is only the default when the
        // extra is missing.
        assertEquals(open.id, show.getLongExtra("ticket_id", 0))

        list.click(R.id.site_btn)
        val site = nextStarted(list)
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https", site.data?.scheme)

        list.click(R.id.archive_btn)
        val archiveIntent = nextStarted(list)
        // The archive is the same list screen, started with the archive flag set.
        assertTrue(archiveIntent.getBooleanExtra("archive", false))
        val archive = launch(TicketsActivity::class.java, archiveIntent)
        waitUntil { archive.rows(R.id.tickets_list, R.id.ticket_subject) == listOf("Old question") }
        // The archive hides the create button.
        assertFalse(archive.shown(R.id.create_btn))
    }

    @Test
    fun threadAndReplyOnlyWhileOpen() {
        signedIn()
        val t = ticket("Cannot connect")
        // Adds a message whose flag marks it as from staff. The thread then shows the opening
        // message first and this one second.
        t.messages.add(TicketMessage(server.nextId(), true, "Which location?", server.now()))
        val show = launch(TicketShowActivity::class.java, Intent().putExtra("ticket_id", t.id))
        waitUntil { show.rows(R.id.messages_list, R.id.message_body) == listOf("Help", "Which location?") }
        assertEquals("Cannot connect", show.findViewById<TextView>(R.id.subject).text.toString())
        assertEquals(str(R.string.tickets_staff), show.rows(R.id.messages_list, R.id.message_author)[1])
        assertTrue(show.shown(R.id.reply_box))
        show.type(R.id.reply_input, "Germany")
        show.click(R.id.reply_btn)
        waitForToast(str(R.string.tickets_reply_ok))
        assertEquals("Germany", t.messages.last().body)
        // The reply is appended to the shown list, giving three rows: the opening message, the
        // staff question and the reply.
        assertEquals(3, show.rows(R.id.messages_list, R.id.message_body).size)

        // Once the ticket is closed, a freshly opened screen still shows the whole thread but no
        // reply box.
        t.status = "closed"
        val closed = launch(TicketShowActivity::class.java, Intent().putExtra("ticket_id", t.id))
        waitUntil { closed.rows(R.id.messages_list, R.id.message_body).size == 3 }
        assertFalse(closed.shown(R.id.reply_box))
    }

    @Test
    fun newTicketWithAttachment() {
        signedIn()
        val create = launch(TicketCreateActivity::class.java)
        create.type(R.id.subject_input, "Crash")
        create.type(R.id.body_input, "Log attached")
        // A file that can't be read, or one over 20 MB, is refused with the failure toast.
        val gone = Uri.parse("content://files.test/gone")
        val huge = Uri.parse("content://files.test/huge")
        // Opening this file throws, as an unreadable file would.
        shadowOf(create.contentResolver).registerInputStreamSupplier(gone) { throw FileNotFoundException("$gone") }
        shadowOf(create.contentResolver).registerInputStream(huge, object : InputStream() {
            // 20 * 1024 * 1024 + 1 = 20971521 zero bytes, one past the 20 MB limit, then end of
            // stream.
            var left = 20L * 1024 * 1024 + 1
            override fun read() = if (left-- > 0) 0 else -1
        })
        for ((n, bad) in listOf(gone, huge).withIndex()) {
            create.click(R.id.attach_btn)
            // Each bad file is returned as if the file chooser had picked it. The toast count
            // grows by one per pick, so n + 1 tells this pick's toast apart from the previous one.
            shadowOf(create).receiveResult(nextStarted(create), Activity.RESULT_OK, Intent().setData(bad))
            waitUntil { ShadowToast.shownToastCount() == n + 1 }
            assertEquals(str(R.string.tickets_send_fail), ShadowToast.getTextOfLatestToast())
        }
        assertFalse(create.shown(R.id.attach_name))

        create.click(R.id.attach_btn)
        val pick = nextStarted(create)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val uri = Uri.parse("content://files.test/log")
        // The cursor answers every column with log.txt, which the screen shows as the attachment
        // name.
        shadowOf(create.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun getColumnIndex(columnName: String) = 0
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = "log.txt"
            override fun close() {}
        })
        shadowOf(create.contentResolver).registerInputStream(uri, "line 1".byteInputStream())
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { create.shown(R.id.attach_name) }
        create.click(R.id.send_btn)
        waitForToast(str(R.string.tickets_send_ok))
        val t = server.tickets.values.single()
        assertEquals("Crash" to "Log attached", t.subject to t.messages.single().body)
        assertEquals("log.txt", t.attachments.single().name)
        assertEquals("line 1", String(t.attachments.single().bytes))
        // A successful send closes the create screen.
        assertTrue(create.isFinishing)
    }

    @Test
    fun unverifiedAccountAndEmptyFieldsAreRefused() {
        signedIn(verified = false)
        val list = launch(TicketsActivity::class.java)
        // An unverified account sees the verification box instead of the list.
        waitUntil { list.shown(R.id.verify_box) }
        assertFalse(list.shown(R.id.list_box))

        val create = launch(TicketCreateActivity::class.java)
        create.type(R.id.subject_input, "Subject only")
        // Sending with the message body empty is refused on the device, and no ticket reaches the
        // server.
        create.click(R.id.send_btn)
        assertEquals(str(R.string.tickets_send_fail), ShadowToast.getTextOfLatestToast())
        assertTrue(server.tickets.isEmpty())
    }
}
