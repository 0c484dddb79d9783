/*
 * Lets the user enter a promo code, send it through Api.applyPromo, and then leave through goNext.
 * Two extras, set by the companion intent(), select the mode. In the registration flow, back is
 * hidden and skip is shown, and every exit forwards to PaymentActivity for the chosen plan or to
 * HomeActivity. Otherwise, leaving just finishes the screen. A referral hint is fetched from
 * Api.me alongside this and is shown only when the user may apply a referral promo.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.applyPromo
import pro.zenrobex.connectvpn.data.me
import pro.zenrobex.connectvpn.databinding.ActivityPromoBinding
import kotlin.math.ceil

/** Экран ввода промокода; в сценарии регистрации ведёт дальше к оплате или на главный экран. */
class PromoActivity : AppCompatActivity() {

    private lateinit var promoBinding: ActivityPromoBinding
    /**
     * Read once in onCreate; when true, goNext forwards to the next screen instead of only
     * finishing.
     */
    private var registrationFlow = false
    /**
     * Null when no plan extra was given, which sends the registration flow to HomeActivity rather
     * than to payment.
     */
    private var selectedPlan: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        promoBinding = ActivityPromoBinding.inflate(layoutInflater)
        setContentView(promoBinding.root)

        selectedPlan = intent.getStringExtra(EXTRA_PLAN)
        registrationFlow = intent.getBooleanExtra(EXTRA_REGISTRATION_FLOW, false)

        promoBinding.back.setOnClickListener { if (registrationFlow) goNext() else finish() }
        promoBinding.applyBtn.setOnClickListener { applyPromo() }
        promoBinding.continueBtn.setOnClickListener { goNext() }
        promoBinding.skipBtn.setOnClickListener { goNext() }

        if (registrationFlow) {
            promoBinding.back.visibility = View.GONE
            promoBinding.skipBtn.visibility = View.VISIBLE
        } else {
            promoBinding.skipBtn.visibility = View.GONE
        }

        loadReferralHint()
    }

    private fun loadReferralHint() {
        lifecycleScope.launch {
            // A failed request leaves the hint in its layout state with no error shown.
            val user = runCatching { Api.me() }.getOrNull() ?: return@launch
            if (!user.canApplyReferralPromo) return@launch
            promoBinding.hint.visibility = View.VISIBLE
            val hours = user.referralPromoHoursLeft
            // With hours left, the hint includes a rounded-up count, so 2.3 shows as "3". Zero or
            // negative hours fall back to the text without a count.
            promoBinding.hint.text = if (hours > 0) {
                getString(R.string.promo_referral_hint_hours, formatHours(hours))
            } else {
                getString(R.string.promo_referral_hint)
            }
        }
    }

    private fun applyPromo() {
        // Null text becomes empty, and trimming makes a whitespace-only code count as blank.
        val code = promoBinding.code.text?.toString()?.trim() ?: ""
        if (code.isBlank()) {
            Toast.makeText(this, getString(R.string.promo_code_required), Toast.LENGTH_SHORT).show()
            return
        }
        // Inputs and buttons are disabled before the request so the code can't be edited or sent
        // again while it runs.
        setLoading(true)
        lifecycleScope.launch {
            try {
                val result = Api.applyPromo(code)
                // On success, loading is cleared, the server's message is shown and the screen
                // moves on.
                setLoading(false)
                Toast.makeText(this@PromoActivity, result.message, Toast.LENGTH_LONG).show()
                goNext()
            } catch (e: Exception) {
                setLoading(false)
                // On failure, the user stays here with inputs re-enabled and sees the exception
                // message or a generic error.
                Toast.makeText(this@PromoActivity, e.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun goNext() {
        if (registrationFlow) {
            val plan = selectedPlan
            val intent = if (plan != null) {
                Intent(this, PaymentActivity::class.java)
                    .putExtra(PaymentActivity.EXTRA_PLAN, plan)
                    .putExtra(PaymentActivity.EXTRA_RENEW, false)
            } else {
                Intent(this, HomeActivity::class.java)
            }
            // CLEAR_TOP reuses an existing instance of the target in the task and removes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        // The screen finishes in both modes, so it never stays under the next one.
        finish()
    }

    private fun setLoading(on: Boolean) {
        promoBinding.loading.visibility = if (on) View.VISIBLE else View.GONE
        promoBinding.applyBtn.isEnabled = !on
        promoBinding.continueBtn.isEnabled = !on
        promoBinding.skipBtn.isEnabled = !on
        promoBinding.code.isEnabled = !on
    }

    private fun formatHours(hours: Double): String {
        // Rounds up and clamps to at least 1, so 0.2 gives "1" and 4.01 gives "5".
        val h = ceil(hours).toInt()
        return maxOf(1, h).toString()
    }

    companion object {
        const val EXTRA_PLAN = "plan"
        const val EXTRA_REGISTRATION_FLOW = "registration_flow"

        /**
         * Builds the launch intent for this screen; a null plan is read back as null in onCreate,
         * which routes registration to HomeActivity.
         */
        fun intent(context: Context, plan: String? = null, registrationFlow: Boolean = false): Intent {
            return Intent(context, PromoActivity::class.java)
                .putExtra(EXTRA_PLAN, plan)
                .putExtra(EXTRA_REGISTRATION_FLOW, registrationFlow)
        }
    }
}
