/*
 * Checks that the splash screen, with no stored session, starts the plans screen next.
 */
package pro.zenrobex.connectvpn

import org.junit.Assert.assertEquals
import org.junit.Test
import pro.zenrobex.connectvpn.ui.PlansActivity
import pro.zenrobex.connectvpn.ui.SplashActivity

class SplashActivityTest : AppTestBase() {
    @Test
    fun withoutSessionOpensStartScreen() {
        val splash = launch(SplashActivity::class.java)
        assertEquals(PlansActivity::class.java.name, nextStarted(splash).component?.className)
    }
}
