/*
 * Holds, as one immutable value, the withdrawal flags, balances, limits, methods and banks.
 */
package pro.zenrobex.connectvpn.data

data class WithdrawMetaResult(
    val enabled: Boolean,
    val balance: Double,
    val availableBalance: Double,
    val holdHours: Int,
    val minAmount: Double,
    val methods: List<WithdrawMethod>,
    val banks: List<WithdrawBank>
)
