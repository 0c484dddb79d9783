/*
 * Loads the tariff list with a GET on the IO dispatcher and builds a PlansResult from the JSON
 * reply.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загружает список тарифов. */
suspend fun Api.plans(): PlansResult = withContext(Dispatchers.IO) {
    val req = Api.reqBuilder("/app/api/plans").get().build()
    Api.client.newCall(req).execute().use { r ->
        val j = Api.body(r)
        // A failed status or a false ok throws ApiException with a fixed message and does not read
        // the reply body.
        if (!r.isSuccessful || !j.optBoolean("ok")) throw ApiException("Не удалось загрузить тарифы")
        val arr = j.optJSONArray("plans")
        val list = mutableListOf<Plan>()
        // A missing plans array gives an empty list, not an error.
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object. Missing days becomes 0, and
                // missing prices or discount become NaN.
                val o = arr.getJSONObject(i)
                list.add(
                    Plan(
                        plan = o.optString("plan"),
                        days = o.optInt("days"),
                        price = o.optDouble("price"),
                        priceFinal = o.optDouble("price_final"),
                        discountPct = o.optDouble("discount_pct"),
                    ),
                )
            }
        }
        // An absent currency defaults to RUB, and an absent payment_target defaults to
        // impressivewow.
        PlansResult(
            currency = j.optString("currency", "RUB"),
            paymentTarget = j.optString("payment_target", "impressivewow"),
            firstDiscount = j.optBoolean("first_discount"),
            plans = list,
        )
    }
}
