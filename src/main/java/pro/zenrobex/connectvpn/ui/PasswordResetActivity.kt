/*
 * Runs a password reset as one layout whose three sections are shown one at a time. step holds the
 * current stage. submit reads all fields and branches on it, and each server step calls showStep
 * only after its request returns without throwing. A failure is toasted by serverCall and leaves
 * the user on the same step. The e-mail and code typed earlier are read again on every press, so
 * both are sent with the final reset.
 */
package pro.zenrobex.connectvpn.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.passwordCheckCode
import pro.zenrobex.connectvpn.data.passwordForgot
import pro.zenrobex.connectvpn.data.passwordReset

/** Password reset in three steps: e-mail → code from the letter → new password twice. */
class PasswordResetActivity : AppCompatActivity() {
    private lateinit var email: EditText
    private lateinit var code: EditText
    private lateinit var password: EditText
    private lateinit var passwordConfirm: EditText
    private lateinit var submit: MaterialButton
    /**
     * Moves only forward, through showStep. The back button finishes the whole screen instead of
     * returning to an earlier step.
     */
    private var step = STEP_EMAIL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        email = findViewById(R.id.email)
        code = findViewById(R.id.code)
        password = findViewById(R.id.password)
        passwordConfirm = findViewById(R.id.password_confirm)
        submit = findViewById(R.id.submit)
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        submit.setOnClickListener { submit() }
        showStep(STEP_EMAIL)
    }

    private fun submit() {
        val mail = email.text.toString().trim()
        val enteredCode = code.text.toString().trim()
        // Not trimmed, so spaces count toward the length and must match the confirmation exactly.
        val pass = password.text.toString()
        when (step) {
            STEP_EMAIL -> {
                serverCall(::setLoading) {
                    val message = Api.passwordForgot(mail)
                    // A blank server message falls back to the local "code sent" text.
                    toast(message.ifBlank { getString(R.string.password_reset_code_sent) })
                    showStep(STEP_CODE)
                }
            }
            STEP_CODE -> {
                serverCall(::setLoading) {
                    // The return value is ignored: success means only that the call did not throw.
                    Api.passwordCheckCode(mail, enteredCode)
                    showStep(STEP_PASSWORD)
                }
            }
            else -> {
                val confirmation = passwordConfirm.text.toString()
                // These checks run before any loading state. For example, "abc12" has length 5,
                // which is below 6, so a toast is shown and no request is made. return toast(...)
                // simply leaves submit.
                if (pass.length < MIN_PASSWORD) return toast(getString(R.string.password_reset_too_short))
                if (pass != confirmation) return toast(getString(R.string.password_reset_mismatch))
                serverCall(::setLoading) {
                    // Both the password and the confirmation are sent, although they were already
                    // checked equal above.
                    Api.passwordReset(mail, enteredCode, pass, confirmation)
                    toast(getString(R.string.password_reset_done))
                    // Reached only when passwordReset returns, so a failure keeps the filled form
                    // open.
                    finish()
                }
            }
        }
    }

    private fun showStep(newStep: Int) {
        step = newStep
        // step equals at most one of the three constants, so at most one section is visible at a
        // time.
        findViewById<View>(R.id.step_email).visibility = if (step == STEP_EMAIL) View.VISIBLE else View.GONE
        findViewById<View>(R.id.step_code).visibility = if (step == STEP_CODE) View.VISIBLE else View.GONE
        findViewById<View>(R.id.step_password).visibility = if (step == STEP_PASSWORD) View.VISIBLE else View.GONE
        // The submit wording appears only on the last step. The earlier steps show the continue
        // label.
        submit.setText(if (step == STEP_PASSWORD) R.string.password_reset_submit else R.string.continue_btn)
    }

    private fun setLoading(v: Boolean) {
        findViewById<View>(R.id.loading).visibility = if (v) View.VISIBLE else View.GONE
        submit.isEnabled = !v
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * submit handles 0 and 1 explicitly and sends any other value, in practice STEP_PASSWORD,
         * to its else branch.
         */
        private const val STEP_EMAIL = 0
        private const val STEP_CODE = 1
        private const val STEP_PASSWORD = 2
        private const val MIN_PASSWORD = 6
    }
}
