/*
 * Walks the three reset steps (e-mail, code, new password), all sent with the same submit button.
 * The next step's panel becomes visible once the previous step is accepted. A too-short password
 * and then a mismatched one are refused without changing the stored password. The test then signs
 * in with the new password.
 */
package pro.zenrobex.connectvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.AuthActivity
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.PasswordResetActivity

class PasswordResetActivityTest : AppTestBase() {

    @Test
    fun resetsThePasswordInThreeStepsAndSignsInWithTheNewOne() {
        signedIn()
        // Clears the local session, so the sign-in at the end goes through Auth with the new
        // password.
        Session.clear()
        val auth = launch(AuthActivity::class.java)
        auth.click(R.id.forgot_btn)
        val reset = launch(PasswordResetActivity::class.java, nextStarted(auth))

        reset.type(R.id.email, "user@example.com")
        reset.click(R.id.submit)
        waitUntil { reset.shown(R.id.step_code) }
        // The reset code is the newest mail in the outbox.
        reset.type(R.id.code, server.outbox.last().code)
        reset.click(R.id.submit)
        waitUntil { reset.shown(R.id.step_password) }

        // "abc" and "abd" also differ, yet the too-short message is the one shown, so length is
        // checked before the match.
        reset.type(R.id.password, "abc")
        reset.type(R.id.password_confirm, "abd")
        reset.click(R.id.submit)
        waitForToast(reset.getString(R.string.password_reset_too_short))
        reset.type(R.id.password, "newpass1")
        reset.type(R.id.password_confirm, "newpass2")
        reset.click(R.id.submit)
        waitForToast(reset.getString(R.string.password_reset_mismatch))
        // The stored password is still the old one after both refusals.
        assertEquals("secret1", server.accounts.getValue("user@example.com").password)

        reset.type(R.id.password_confirm, "newpass1")
        reset.click(R.id.submit)
        waitForToast(reset.getString(R.string.password_reset_done))
        // A successful reset finishes the reset screen.
        assertTrue(reset.isFinishing)

        val signIn = launch(AuthActivity::class.java)
        signIn.type(R.id.email, "user@example.com")
        signIn.type(R.id.password, "newpass1")
        signIn.click(R.id.submit)
        assertEquals(HomeActivity::class.java.name, nextStarted(signIn).component?.className)
    }
}
