/*
 * Holds one ticket message: its id, a flag for staff authorship, the body text and the creation
 * time kept as a string.
 */
package pro.zenrobex.connectvpn.data

data class SupportTicketMessage(
    val id: Long,
    val isStaff: Boolean,
    val body: String,
    val createdAt: String,
)
