/*
 * Shows the user's balance and a list of plan buttons, each of which opens PaymentActivity for the
 * chosen plan. onCreate reads the renew flag from the launching intent, sets the title and calls
 * load. load fetches the account and then the plan list inside lifecycleScope, each through
 * retryApi. If either call fails, the spinner is hidden and a toast is shown, and plan buttons are
 * added only after both calls succeed.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.Plan
import pro.zenrobex.connectvpn.data.me
import pro.zenrobex.connectvpn.data.plans
import pro.zenrobex.connectvpn.databinding.ActivityRenewBinding

class RenewActivity : AppCompatActivity() {
    private lateinit var b: ActivityRenewBinding
    /**
     * Defaults to true when the extra is absent. It picks the screen title and is passed on to
     * PaymentActivity as EXTRA_RENEW.
     */
    private var renewFlow: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRenewBinding.inflate(layoutInflater)
        setContentView(b.root)

        renewFlow = intent.getBooleanExtra(EXTRA_RENEW_FLOW, true)
        b.screenTitle.setText(if (renewFlow) R.string.renew else R.string.buy_subscription)

        b.backBtn.setOnClickListener { finish() }
        load()
    }

    private fun load() {
        b.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // The balance is filled in before plans are requested, so a failed plans call
                // leaves the balance visible with no buttons.
                val me = retryApi { Api.me() }
                b.balance.text = getString(R.string.renew_balance_label, fmt(me.balance))
                val res = retryApi { Api.plans() }
                b.loading.visibility = View.GONE
                res.plans.forEach { addPlanButton(it) }
            } catch (e: Exception) {
                b.loading.visibility = View.GONE
                val msg = e.message ?: getString(R.string.server_connection_error)
                Toast.makeText(this@RenewActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun addPlanButton(p: Plan) {
        val ctx: Context = this
        val btn = MaterialButton(ctx).apply {
            text = PlanUi.title(ctx, p.plan) + "\n" + PlanUi.priceLabel(p)
            gravity = Gravity.CENTER
            isAllCaps = false
            textSize = 16f
            // Converts dp to pixels, so at density 3.0 a 2 dp stroke becomes 6 px, while topMargin
            // below is 20 raw pixels with no scaling.
            strokeWidth = (2 * resources.displayMetrics.density).toInt()
            strokeColor = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.fuchsia_600))
            setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
            backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            cornerRadius = (14 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { lp -> lp.topMargin = 20 }
            // useBalance is read when the button is tapped, not when it is built, so toggling the
            // checkbox after loading still takes effect.
            setOnClickListener {
                startActivity(
                    Intent(ctx, PaymentActivity::class.java)
                        .putExtra(PaymentActivity.EXTRA_PLAN, p.plan)
                        .putExtra(PaymentActivity.EXTRA_RENEW, renewFlow)
                        .putExtra(PaymentActivity.EXTRA_USE_BALANCE, b.useBalance.isChecked)
                )
            }
        }
        b.plansContainer.addView(btn)
    }

    /**
     * Drops the fraction for whole values: 150.0 becomes "150", while 150.5 stays "150.5".
     */
    private fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    /**
     * Runs block at most twice, each attempt capped at 12 seconds. The return inside repeat leaves
     * retryApi on the first success. After a first failure it waits 900 ms, and after a second it
     * rethrows that exception.
     */
    private suspend fun <T> retryApi(block: suspend () -> T): T {
        var last: Exception? = null
        repeat(2) { attempt ->
            try {
                return withTimeout(12_000) { block.invoke() }
            } catch (e: Exception) {
                last = e
                if (attempt == 0) delay(900)
            }
        }
        throw last ?: RuntimeException("network error")
    }

    companion object {
        const val EXTRA_RENEW_FLOW = "renew_flow"
    }
}
