/*
 * Holds one support ticket's id, subject, status, unread flag and last-message time, plus its
 * messages, which default to an empty list.
 */
package pro.zenrobex.connectvpn.data

data class SupportTicket(
    val id: Long,
    val subject: String,
    val status: String,
    val unread: Boolean,
    val lastMessageAt: String,
    val messages: List<SupportTicketMessage> = emptyList(),
)
