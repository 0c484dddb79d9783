/*
 * Covers e-mail verification after sign-up: a resent code replaces the first one, and a confirmed
 * code grants a trial and opens Promo in registration mode. From Settings, the skip button marks
 * the account as skipped and finishes with RESULT_OK.
 */
package pro.zenrobex.connectvpn

import android.app.Activity
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.zenrobex.connectvpn.ui.AuthActivity
import pro.zenrobex.connectvpn.ui.EmailVerifyActivity
import pro.zenrobex.connectvpn.ui.PromoActivity

class EmailVerifyActivityTest : AppTestBase() {

    @Test
    fun resentCodeConfirmsGrantsTrialAndGoesToPromo() {
        val auth = launch(AuthActivity::class.java)
        auth.findViewById<EditText>(R.id.email).setText("new@example.com")
        auth.findViewById<EditText>(R.id.password).setText("secret1")
        auth.click(R.id.submit)
        // The verify screen is launched with the intent Auth started, so it receives the sign-up
        // extras.
        val verify = launch(EmailVerifyActivity::class.java, nextStarted(auth))
        // Sign-up sent exactly one code. It is kept to show that it no longer works after the
        // resend.
        val first = server.outbox.single().code

        verify.click(R.id.resend_btn)
        waitForToast("Код отправлен на new@example.com")
        val code = verify.findViewById<EditText>(R.id.code)
        // The first code is refused once a newer one has been sent.
        code.setText(first)
        verify.click(R.id.confirm_btn)
        waitForToast("Неверный или просроченный код")

        // The newest mail in the outbox carries the resent code.
        code.setText(server.outbox.last().code)
        verify.click(R.id.confirm_btn)
        val next = nextStarted(verify)
        waitForToast(verify.getString(R.string.email_verify_trial_granted))
        assertEquals(PromoActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(PromoActivity.EXTRA_REGISTRATION_FLOW, false))
        // The trial shows up on the server as an expiry in the future.
        assertTrue(server.accounts.getValue("new@example.com").expiryMs > System.currentTimeMillis())
    }

    @Test
    fun skipFromSettingsReturnsOk() {
        signedIn(verified = false)
        // Built with isSettings = true, the intent opens the settings flow, where skip hands a
        // result back to the caller.
        val verify = launch(EmailVerifyActivity::class.java, EmailVerifyActivity.intent(RuntimeEnvironment.getApplication(), isSettings = true))
        verify.click(R.id.skip_btn)
        waitForToast(verify.getString(R.string.email_verify_skip_toast))
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        assertTrue(verify.isFinishing)
        assertTrue(server.accounts.getValue("user@example.com").emailSkipped)
    }
}
