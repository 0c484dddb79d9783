/*
 * Tests the support dialog on the sign-in screen. Which link each choice opens depends on which
 * apps the shadow package manager reports as able to view that link's scheme. The links start
 * blank and are filled by a fetch after launch. Each choice reopens the dialog with the support
 * button.
 */
package pro.zenrobex.connectvpn

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pro.zenrobex.connectvpn.ui.AuthActivity
import pro.zenrobex.connectvpn.ui.SupportDialog

class SupportDialogTest : AppTestBase() {
    /** Installs an app whose activity takes ACTION_VIEW links of [scheme]. */
    private fun install(pkg: String, scheme: String) {
        val pm = shadowOf(ConnectApp.instance.packageManager)
        val cn = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme(scheme)
        })
    }

    private fun openAuth(): AuthActivity {
        // Both links are blanked before launch, so waiting for a non-empty Telegram link proves
        // the screen fetched them rather than reading values left from an earlier test.
        SupportDialog.siteUrl = ""
        SupportDialog.telegramUrl = ""
        return launch(AuthActivity::class.java).also { waitUntil { SupportDialog.telegramUrl.isNotEmpty() } }
    }

    /** Opens the dialog with the support button and taps [button] in it. */
    private fun AuthActivity.choose(button: Int) {
        findViewById<View>(R.id.support_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
    }

    @Test
    fun telegramAppAndSiteWithFetchedLinks() {
        // With an app for the tg scheme installed, the Telegram choice opens the app link. The
        // https handler serves the site choice.
        install("org.telegram.messenger", "tg")
        install("com.browser", "https")
        val auth = openAuth()
        auth.choose(R.id.support_telegram_btn)
        assertEquals("tg://resolve?domain=connectvpn_support", nextStarted(auth).dataString)
        auth.choose(R.id.support_site_btn)
        assertEquals("https://support.example", nextStarted(auth).dataString)
    }

    @Test
    fun telegramWithoutItsAppGoesToBrowserAndWithoutBrowserToAToast() {
        // With no handler for either scheme, the Telegram choice shows the failure toast and
        // starts nothing.
        val auth = openAuth()
        auth.choose(R.id.support_telegram_btn)
        assertEquals(auth.getString(R.string.support_open_failed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(auth).nextStartedActivity)
        // Once a browser exists, the same choice falls back to the web link instead of the app
        // link.
        install("com.browser", "https")
        auth.choose(R.id.support_telegram_btn)
        assertEquals("https://t.me/connectvpn_support", nextStarted(auth).dataString)
    }
}
