package pro.zenrobex.connectvpn.data

/** A bank offered for SBP withdrawals. */
data class WithdrawBank(val id: String, val name: String)
