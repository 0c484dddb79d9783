/*
 * Immutable value holding one method's amount limits and three fee figures.
 */
package pro.zenrobex.connectvpn.data

data class WithdrawMethod(
    val id: String,
    val title: String,
    val minAmount: Double,
    val maxAmount: Double,
    val feePercent: Double,
    val feeMin: Double,
    val feeFixed: Double
)
