/*
 * Tests sign-in for an account with two-factor turned on. The account enables it through the API,
 * signs out locally, then signs in again. The right password leads to the code screen without a
 * session. A wrong code is refused by the server, and the current code finishes sign-in and opens
 * the home screen.
 */
package pro.zenrobex.connectvpn

import android.view.View
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.data.twoFactorConfirm
import pro.zenrobex.connectvpn.data.twoFactorSetup
import pro.zenrobex.connectvpn.ui.AuthActivity
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.TwoFactorLoginActivity
import stubs.server.Totp

class TwoFactorLoginActivityTest : AppTestBase() {
    @Test
    fun signsInWithTheAuthenticatorCodeAfterTheRightPassword() {
        signedIn()
        // Setup and confirm go straight through Api. Session.clear then drops only the local
        // session, while the server keeps two-factor on.
        val secret = runBlocking { Api.twoFactorSetup().secret.also { Api.twoFactorConfirm(Totp.code(it)) } }
        Session.clear()

        val auth = launch(AuthActivity::class.java)
        auth.findViewById<EditText>(R.id.email).setText("user@example.com")
        auth.findViewById<EditText>(R.id.password).setText("secret1")
        auth.findViewById<View>(R.id.submit).performClick()
        val next = nextStarted(auth)
        assertEquals(TwoFactorLoginActivity::class.java.name, next.component?.className)
        // The password alone creates no session.
        assertFalse(Session.isLoggedIn())

        val twoFactor = launch(TwoFactorLoginActivity::class.java, next)
        val code = twoFactor.findViewById<EditText>(R.id.code)
        // A well-formed but wrong code: the current one shifted by 500000 modulo 1000000, so
        // 012345 becomes 512345.
        code.setText(((Totp.code(secret).toInt() + 500_000) % 1_000_000).toString().padStart(6, '0'))
        twoFactor.findViewById<View>(R.id.confirm_btn).performClick()
        waitForToast("Неверный код 2FA")
        assertFalse(Session.isLoggedIn())

        code.setText(Totp.code(secret))
        twoFactor.findViewById<View>(R.id.confirm_btn).performClick()
        assertEquals(HomeActivity::class.java.name, nextStarted(twoFactor).component?.className)
        assertTrue(Session.isLoggedIn())
    }
}
