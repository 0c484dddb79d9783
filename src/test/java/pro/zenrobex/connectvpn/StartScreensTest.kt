/*
 * Covers where the start screens send the user. The splash routes by whether the server still
 * accepts the stored session. The plans screen's hint and power button follow the session as read
 * on each resume.
 */
package pro.zenrobex.connectvpn

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.AuthActivity
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.PlansActivity
import pro.zenrobex.connectvpn.ui.SplashActivity

class StartScreensTest : AppTestBase() {
    private fun splashGoesTo() = nextStarted(launch(SplashActivity::class.java)).component?.className

    @Test
    fun splashKeepsAValidSessionAndDropsARefusedOne() {
        signedIn()
        assertEquals(HomeActivity::class.java.name, splashGoesTo())
        // Clearing the server's tokens makes it refuse the stored session. The splash must then go
        // to the plans screen and drop the local session.
        server.tokens.clear()
        assertEquals(PlansActivity::class.java.name, splashGoesTo())
        assertFalse(Session.isLoggedIn())
    }

    @Test
    fun powerButtonFollowsTheSessionReadOnEveryReturn() {
        val controller = Robolectric.buildActivity(PlansActivity::class.java).setup()
        val plans = controller.get()
        val hint = plans.findViewById<TextView>(R.id.start_hint)
        assertEquals(plans.getString(R.string.start_screen_hint), hint.text.toString())
        // While signed out, the power button leads to sign-in.
        plans.findViewById<TextView>(R.id.power_btn).performClick()
        assertEquals(AuthActivity::class.java.name, nextStarted(plans).component?.className)

        signedIn()
        // Signing in happens while the screen is open. Only the pause and resume make the screen
        // reread the session, which changes the hint and the button's target.
        controller.pause().resume()
        assertEquals(plans.getString(R.string.start_screen_hint_logged_in), hint.text.toString())
        plans.findViewById<TextView>(R.id.power_btn).performClick()
        assertEquals(HomeActivity::class.java.name, nextStarted(plans).component?.className)
    }
}
