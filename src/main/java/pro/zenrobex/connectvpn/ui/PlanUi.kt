/*
 * Maps plan codes to localized titles and builds ruble price labels, showing the discounted price
 * and percent only when a discount actually lowers the price.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Context
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Plan

object PlanUi {
    fun title(context: Context, plan: String): String = when (plan) {
        "1m" -> context.getString(R.string.plan_1m)
        "3m" -> context.getString(R.string.plan_3m)
        "6m" -> context.getString(R.string.plan_6m)
        "12m" -> context.getString(R.string.plan_12m)
        "lifetime" -> context.getString(R.string.plan_lifetime)
        else -> plan
    }

    fun priceLabel(p: Plan): String {
        if (p.discountPct > 0 && p.priceFinal < p.price) {
            return "${fmt(p.priceFinal)} ₽  (−${fmt(p.discountPct)}%)"
        }
        return "${fmt(p.price)} ₽"
    }

    // Whole numbers are shown without a fractional part
    private fun fmt(v: Double): String =
        if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
}
