/*
 * Pairs an email-verified flag with a list of support tickets so both travel together as one
 * result.
 */
package pro.zenrobex.connectvpn.data

data class SupportTicketsResult(
    val emailVerified: Boolean,
    val tickets: List<SupportTicket>,
)
