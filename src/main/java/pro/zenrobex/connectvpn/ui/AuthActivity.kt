/*
 * Reads an email and password, signs in through Api.auth in a lifecycle coroutine, and uses the
 * result to open two-factor login, email verification or the next screen. The plan read from the
 * launch intent is passed to each screen opened after sign-in. setLoading(true) is set before the
 * request, and every outcome turns it off again. The language button is refreshed in both onCreate
 * and onResume.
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
import pro.zenrobex.connectvpn.data.ApiException
import pro.zenrobex.connectvpn.data.auth
import pro.zenrobex.connectvpn.databinding.ActivityAuthBinding

class AuthActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any listener can run, so each handler can use it.
     */
    private lateinit var b: ActivityAuthBinding
    /**
     * Null when no plan came with the intent, which makes nextIntent open Home.
     */
    private var selectedPlan: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(b.root)
        selectedPlan = intent.getStringExtra(EXTRA_PLAN)

        b.submit.setOnClickListener { submit() }
        b.forgotBtn.setOnClickListener {
            startActivity(Intent(this, PasswordResetActivity::class.java))
        }
        b.supportBtn.setOnClickListener { SupportDialog.show(this) }
        b.back.setOnClickListener { finish() }
        b.languageBtn.setOnClickListener { LanguageManager.showPicker(this) }
        updateLanguageButton()
        SupportDialog.prefetch(this)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume as well as on create, so the button is updated each time the
        // activity comes back to the foreground.
        updateLanguageButton()
    }

    private fun submit() {
        // Only the email is trimmed, so an email of spaces counts as empty, while the password is
        // sent exactly as typed.
        val email = b.email.text?.toString()?.trim().orEmpty()
        val pass = b.password.text?.toString().orEmpty()
        if (email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, getString(R.string.auth_fill_email_password), Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling submit here stops a second request while one is in flight.
        setLoading(true)
        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val result = Api.auth(email, pass)
                setLoading(false)
                when {
                    // needs2fa is checked first, so a result with both flags set goes to
                    // two-factor login.
                    result.needs2fa -> {
                        val token = result.loginToken
                        // Without a token two-factor login cannot start, so the user stays here
                        // with a generic error.
                        if (token.isNullOrBlank()) {
                            Toast.makeText(this@AuthActivity, getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                        } else {
                            startActivity(TwoFactorLoginActivity.intent(this@AuthActivity, token, selectedPlan))
                            // Finishing removes the sign-in screen from the back stack.
                            finish()
                        }
                    }
                    result.needsEmailVerification -> {
                        startActivity(
                            EmailVerifyActivity.intent(
                                this@AuthActivity, selectedPlan, isNewRegistration = result.isNewRegistration
                            )
                        )
                        finish()
                    }
                    else -> goNext()
                }
            } catch (e: ApiException) {
                setLoading(false)
                // For both error codes a non-null server message wins, and only the fallback
                // string differs.
                val msg = if (e.errorCode == "wrong_password") {
                    e.message ?: getString(R.string.auth_wrong_password)
                } else {
                    e.message ?: getString(R.string.error_generic)
                }
                Toast.makeText(this@AuthActivity, msg, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                setLoading(false)
                Toast.makeText(this@AuthActivity, e.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun goNext() {
        startActivity(nextIntent(this, selectedPlan))
        finish()
    }

    private fun setLoading(v: Boolean) {
        b.loading.visibility = if (v) View.VISIBLE else View.GONE
        b.submit.isEnabled = !v
    }

    private fun updateLanguageButton() {
        LanguageManager.applyToButton(b.languageBtn)
    }

    companion object {
        const val EXTRA_PLAN = "plan"

        /** Where a finished sign-in goes: payment for a chosen plan, else Home. */
        fun nextIntent(context: Context, selectedPlan: String?): Intent {
            // With plan "pro" this opens PaymentActivity carrying plan "pro" and renew false, and
            // with null it opens HomeActivity.
            val intent = if (selectedPlan != null) {
                Intent(context, PaymentActivity::class.java).putExtra(EXTRA_PLAN, selectedPlan)
                    .putExtra(PaymentActivity.EXTRA_RENEW, false)
            } else {
                Intent(context, HomeActivity::class.java)
            }
            // If the target activity is already in the task, the activities above it are cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }
    }
}
