/*
 * Confirms an e-mail address by code, lets the user ask for a new code or skip, and then routes to
 * the next screen. onCreate reads three extras that callers set through the companion intent
 * builder. Each button then runs its request through serverCall, which shows the loading state and
 * turns any thrown exception into a toast. Confirm and skip both end in goNext, which picks the
 * destination from the flags and closes this screen, while resend leaves the user here.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.emailResendCode
import pro.zenrobex.connectvpn.data.emailSkip
import pro.zenrobex.connectvpn.data.emailVerifyCode
import pro.zenrobex.connectvpn.databinding.ActivityEmailVerifyBinding

/**
 * E-mail confirmation by the code sent to the address. Opened from Settings it ends with
 * RESULT_OK; after a new registration it goes on to the promo screen; otherwise it goes where a
 * finished sign-in goes.
 */
class EmailVerifyActivity : AppCompatActivity() {
    private lateinit var b: ActivityEmailVerifyBinding
    private var selectedPlan: String? = null
    private var isNewRegistration = false
    private var isSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityEmailVerifyBinding.inflate(layoutInflater)
        setContentView(b.root)
        // May be null. It is only passed on unchanged to the next screen.
        selectedPlan = intent.getStringExtra(AuthActivity.EXTRA_PLAN)
        isNewRegistration = intent.getBooleanExtra(EXTRA_NEW_REGISTRATION, false)
        isSettings = intent.getBooleanExtra(EXTRA_SETTINGS, false)

        b.back.setOnClickListener { finish() }
        b.confirmBtn.setOnClickListener { confirm() }
        b.resendBtn.setOnClickListener { resend() }
        b.skipBtn.setOnClickListener { skip() }
    }

    private fun confirm() {
        // There is no local check, so an empty or short code is sent as it is. A rejection comes
        // back as the exception message that serverCall toasts.
        val code = b.code.text?.toString()?.trim().orEmpty()
        serverCall(::setLoading) {
            val result = Api.emailVerifyCode(code)
            // The toast is shown before navigating, and a toast stays on screen after the activity
            // finishes.
            if (result.trialGranted) {
                Toast.makeText(this, getString(R.string.email_verify_trial_granted), Toast.LENGTH_LONG).show()
            }
            goNext()
        }
    }

    private fun resend() = serverCall(::setLoading) {
        // The server's reply text is shown as it is.
        Toast.makeText(this, Api.emailResendCode(), Toast.LENGTH_LONG).show()
    }

    private fun skip() = serverCall(::setLoading) {
        // If this throws, goNext is never reached and the user stays on this screen.
        Api.emailSkip()
        Toast.makeText(this, getString(R.string.email_verify_skip_toast), Toast.LENGTH_SHORT).show()
        goNext()
    }

    private fun goNext() {
        // isSettings is checked first, so it wins when both flags are set. For example,
        // isSettings=true with isNewRegistration=true only sets RESULT_OK and starts no activity.
        when {
            isSettings -> setResult(RESULT_OK)
            isNewRegistration -> startActivity(PromoActivity.intent(this, selectedPlan, registrationFlow = true))
            else -> startActivity(AuthActivity.nextIntent(this, selectedPlan))
        }
        finish()
    }

    /**
     * Disables all three action buttons so a second request cannot start while one runs. Back
     * stays enabled.
     */
    private fun setLoading(v: Boolean) {
        b.loading.visibility = if (v) View.VISIBLE else View.GONE
        b.confirmBtn.isEnabled = !v
        b.resendBtn.isEnabled = !v
        b.skipBtn.isEnabled = !v
    }

    companion object {
        private const val EXTRA_NEW_REGISTRATION = "is_new_registration"
        private const val EXTRA_SETTINGS = "is_settings"

        /**
         * With every default left in place, goNext takes the else branch to
         * AuthActivity.nextIntent. The plan uses AuthActivity.EXTRA_PLAN, the same key that
         * onCreate reads back.
         */
        fun intent(
            context: Context,
            plan: String? = null,
            isNewRegistration: Boolean = false,
            isSettings: Boolean = false,
        ): Intent = Intent(context, EmailVerifyActivity::class.java)
            .putExtra(AuthActivity.EXTRA_PLAN, plan)
            .putExtra(EXTRA_NEW_REGISTRATION, isNewRegistration)
            .putExtra(EXTRA_SETTINGS, isSettings)
    }
}
