/*
 * Sends the authenticator code, with the login token, to finish a pending sign-in. onCreate reads
 * the token and plan from extras that the companion intent builder sets. confirm checks the length
 * locally and then launches the request in lifecycleScope directly rather than through serverCall,
 * so it can use its own fallback error text. On success it opens e-mail verification or the
 * regular next screen and finishes. On failure it stays open for another try.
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
import pro.zenrobex.connectvpn.data.twoFactorVerifyLogin
import pro.zenrobex.connectvpn.databinding.ActivityTwoFactorLoginBinding

/** Second sign-in step: the authenticator code for the login token that AuthActivity received. */
class TwoFactorLoginActivity : AppCompatActivity() {
    private lateinit var b: ActivityTwoFactorLoginBinding
    /**
     * Becomes an empty string when the extra is missing, and is sent as it is.
     */
    private var loginToken = ""
    private var selectedPlan: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityTwoFactorLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        loginToken = intent.getStringExtra(EXTRA_LOGIN_TOKEN).orEmpty()
        selectedPlan = intent.getStringExtra(AuthActivity.EXTRA_PLAN)

        b.back.setOnClickListener { finish() }
        b.confirmBtn.setOnClickListener { confirm() }
    }

    private fun confirm() {
        val code = b.code.text?.toString()?.trim().orEmpty()
        // After trimming, only the length is checked, not the characters: "12345a" passes, while
        // "12345" shows a toast and sends nothing.
        if (code.length != CODE_LENGTH) {
            Toast.makeText(this, getString(R.string.two_factor_code_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                val result = Api.twoFactorVerifyLogin(loginToken, code)
                // There is no finally, so each path turns loading off itself. Here it happens
                // before the next screen starts.
                setLoading(false)
                startActivity(
                    if (result.needsEmailVerification) {
                        // The third argument is isNewRegistration. isSettings stays false, so that
                        // screen goes on to promo or to the normal next step.
                        EmailVerifyActivity.intent(this@TwoFactorLoginActivity, selectedPlan, result.isNewRegistration)
                    } else {
                        AuthActivity.nextIntent(this@TwoFactorLoginActivity, selectedPlan)
                    },
                )
                finish()
            } catch (e: Exception) {
                setLoading(false)
                // When the exception has no message, the fallback is the invalid-code text, not
                // the generic error.
                Toast.makeText(this@TwoFactorLoginActivity, e.message ?: getString(R.string.two_factor_invalid_code), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setLoading(v: Boolean) {
        b.loading.visibility = if (v) View.VISIBLE else View.GONE
        b.confirmBtn.isEnabled = !v
    }

    companion object {
        private const val EXTRA_LOGIN_TOKEN = "login_token"
        private const val CODE_LENGTH = 6

        /**
         * plan may be null and is passed on unchanged.
         */
        fun intent(context: Context, loginToken: String, plan: String?): Intent =
            Intent(context, TwoFactorLoginActivity::class.java)
                .putExtra(EXTRA_LOGIN_TOKEN, loginToken)
                .putExtra(AuthActivity.EXTRA_PLAN, plan)
    }
}
