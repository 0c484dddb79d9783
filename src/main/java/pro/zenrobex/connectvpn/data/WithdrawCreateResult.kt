/*
 * Holds a payout outcome: its id, a status string, the fee and receive amount as Double values,
 * and a message.
 */
package pro.zenrobex.connectvpn.data

data class WithdrawCreateResult(
    val payoutId: Long,
    val status: String,
    val fee: Double,
    val receiveAmount: Double,
    val message: String,
)
