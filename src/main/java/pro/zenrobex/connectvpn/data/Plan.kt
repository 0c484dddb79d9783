/*
 * One priced plan: day count, base and final price, and discount percentage.
 */
package pro.zenrobex.connectvpn.data

data class Plan(val plan: String, val days: Int, val price: Double, val priceFinal: Double, val discountPct: Double)
