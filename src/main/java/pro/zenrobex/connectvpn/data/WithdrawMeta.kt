/*
 * Loads withdrawal settings on the IO dispatcher: payout methods, SBP banks and balance figures,
 * each field falling back to a default when absent. A failed status or a false "ok" throws, and
 * array items that are not objects are skipped.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Api.withdrawMeta(): WithdrawMetaResult = withContext(Dispatchers.IO) {
    Api.client.newCall(Api.reqBuilder("/app/api/withdraw/meta").get().build()).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) {
            throw Api.apiError(r, j, "Ошибка загрузки данных вывода")
        }
        val methods = mutableListOf<WithdrawMethod>()
        j.optJSONArray("methods")?.let { arr ->
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                // Missing limits and fees read as 0.0, so a method sent without "max" ends up with
                // a max of 0.0.
                methods.add(
                    WithdrawMethod(
                        m.optString("id"),
                        m.optString("title"),
                        m.optDouble("min", 0.0),
                        m.optDouble("max", 0.0),
                        m.optDouble("fee_percent", 0.0),
                        m.optDouble("fee_min", 0.0),
                        m.optDouble("fee_fixed", 0.0),
                    )
                )
            }
        }
        val sbp = mutableListOf<WithdrawBank>()
        j.optJSONArray("sbp_banks")?.let { arr ->
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                sbp.add(WithdrawBank(b.optString("id"), b.optString("name")))
            }
        }
        // Профиль обновляется до чтения баланса из сессии
        j.optJSONObject("user")?.let { Api.parseUser(it) }
        // When "balance" is absent, the session balance is used, for example 500.0, and
        // available_balance then also defaults to that same 500.0.
        val balance = j.optDouble("balance", Session.balance)
        // When the server omits them, "enabled" defaults to true, the hold to 24 hours and the
        // minimum amount to 1000.0.
        WithdrawMetaResult(
            enabled = j.optBoolean("enabled", true),
            balance = balance,
            availableBalance = j.optDouble("available_balance", balance),
            holdHours = j.optInt("hold_hours", 24),
            minAmount = j.optDouble("min_amount", 1000.0),
            methods = methods,
            banks = sbp,
        )
    }
}
