/*
 * Drives AuthActivity through submit, which fills in the e-mail and password, clicks submit and
 * returns the screen so that callers can wait on its next activity or toast. One test covers
 * sign-up leading to e-mail verification. It also covers sign-in leading to Home or, when a plan
 * extra is given, to Payment with that plan passed on. The other test covers refusals on an empty
 * field and on a wrong password.
 */
package pro.zenrobex.connectvpn

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.AuthActivity
import pro.zenrobex.connectvpn.ui.EmailVerifyActivity
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.PaymentActivity

class AuthActivityTest : AppTestBase() {
    private fun submit(email: String, password: String, plan: String? = null): Activity {
        // The plan extra is always put, with a null value when no plan is given.
        val auth = launch(AuthActivity::class.java, Intent().putExtra(AuthActivity.EXTRA_PLAN, plan))
        auth.findViewById<EditText>(R.id.email).setText(email)
        auth.findViewById<EditText>(R.id.password).setText(password)
        auth.findViewById<View>(R.id.submit).performClick()
        return auth
    }

    @Test
    fun signsUpANewAddressAndSignsInAnExistingOne() {
        // The trailing space and capitals do not survive into the account key: the server stores
        // the address trimmed and lowercased.
        val next = nextStarted(submit("New@Example.com ", "secret1"))
        assertEquals(EmailVerifyActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("is_new_registration", false))
        assertTrue(server.accounts.containsKey("new@example.com"))

        signedIn("old@example.com", "secret2")
        // Clears the login that signedIn made, so the sign-in path below starts logged out.
        Session.clear()
        assertEquals(HomeActivity::class.java.name, nextStarted(submit("old@example.com", "secret2")).component?.className)
        assertTrue(Session.isLoggedIn())
        val pay = nextStarted(submit("old@example.com", "secret2", plan = "3m"))
        assertEquals(PaymentActivity::class.java.name, pay.component?.className)
        assertEquals("3m", pay.getStringExtra(AuthActivity.EXTRA_PLAN))
    }

    @Test
    fun refusesEmptyFieldsAndShowsTheServersWrongPasswordMessage() {
        val auth = submit("user@example.com", "")
        waitForToast(auth.getString(R.string.auth_fill_email_password))
        // No account exists afterwards, so the empty password is refused before any sign-up
        // reaches the server.
        assertTrue(server.accounts.isEmpty())

        signedIn()
        Session.clear()
        val again = submit("user@example.com", "wrong12")
        // The toast shows the server's own message text.
        waitForToast("Неверный пароль")
        assertFalse(Session.isLoggedIn())
        // After the refusal, the submit button is enabled again for another try.
        assertTrue(again.findViewById<View>(R.id.submit).isEnabled)
    }
}
