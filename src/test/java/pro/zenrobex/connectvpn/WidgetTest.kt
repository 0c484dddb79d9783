/*
 * Tests the home-screen widget. The first test creates a widget through the shadow
 * AppWidgetManager and checks its location, subscription and ping lines, and the location line
 * after the selected link changes. It also follows the toggle through VPN permission, connect and
 * disconnect, and checks that a tap on the widget opens the app. The second test calls
 * ConnectVpnWidgetUpdater.buildState directly to check the remaining-time wording, and that an
 * expired subscription disables the toggle.
 */
package pro.zenrobex.connectvpn

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.SplashActivity
import pro.zenrobex.connectvpn.vpn.ConnectVpnService
import pro.zenrobex.connectvpn.widget.ConnectVpnWidgetProvider
import pro.zenrobex.connectvpn.widget.ConnectVpnWidgetUpdater

/** Job 19: the home-screen widget's lines, toggle, refresh and tap. */
class WidgetTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun widgetShowsTheSubscriptionAndDrivesTheVpn() {
        signedIn()
        launch(HomeActivity::class.java)
        // Opening the home screen loads the subscription. The widget reads the three links from
        // Session once they are stored.
        waitUntil { Session.subscriptionLinks().size == 3 }
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val id = awm.createWidget(ConnectVpnWidgetProvider::class.java, R.layout.widget_connectvpn)
        fun text(view: Int) = awm.getViewFor(id).findViewById<TextView>(view).text.toString()
        // waitUntil with a condition that is already true is used here only to let work queued by
        // the click run.
        fun click(view: Int) { awm.getViewFor(id).findViewById<View>(view).performClick(); waitUntil { true } }
        // The views update off the main thread: the toggle's click handler is the last thing set.
        waitUntil { awm.getViewFor(id).findViewById<View>(R.id.widget_toggle).hasOnClickListeners() }
        assertEquals("Локация: 🇩🇪 Germany", text(R.id.widget_location))
        assertEquals("Подписка: осталось 2 дня", text(R.id.widget_subscription))
        assertEquals("Пинг: нет подключения", text(R.id.widget_ping))

        Session.selectedSubLink = Session.subscriptionLinks()[2].link
        // With the selected link set to the third one, a tap on the location line makes the widget
        // redraw it.
        click(R.id.widget_location)
        waitUntil { text(R.id.widget_location) == "Локация: 🇫🇮 Finland" }

        // A non-null prepare result means VPN permission is still needed, so the toggle starts
        // that permission screen instead of the service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        click(R.id.widget_toggle)
        assertEquals("android.net.vpn.SETUP_VPN", shadowOf(app).nextStartedActivity.action)
        ShadowVpnService.setPrepareResult(null)
        // With permission granted, the toggle starts the service to connect. Once Session says
        // connected, the next toggle asks the service to disconnect.
        click(R.id.widget_toggle)
        assertEquals(ConnectVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
        Session.vpnConnected = true
        click(R.id.widget_toggle)
        assertEquals(ConnectVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)

        click(R.id.widget_root)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun remainingTimeAndDisabledToggle() {
        Session.token = "token"
        val day = 86_400_000L
        val hour = 3_600_000L
        // Sets the expiry leftMs from now, or to 0 for no end, and returns the subscription line
        // without its prefix.
        fun line(leftMs: Long): String {
            Session.subExpiryMs = if (leftMs == 0L) 0L else System.currentTimeMillis() + leftMs
            return ConnectVpnWidgetUpdater.buildState(app, refreshPing = false).subscriptionText.removePrefix("Подписка: ")
        }
        // The extra hour, minute or seconds keep each count from slipping as time passes during
        // the test. So 25 h shows 1 day and 61 min shows 1 hour, while 90 s shows 2 minutes and 20
        // min 55 s shows 21. The words follow Russian plural forms: 1 and 21 take one form, 2 and
        // 22 another, and 5, 11 and 12 a third.
        val cases = listOf(
            day + hour to "осталось 1 день", 2 * day + hour to "осталось 2 дня", 5 * day + hour to "осталось 5 дней",
            11 * day + hour to "осталось 11 дней", 21 * day + hour to "осталось 21 день", 22 * hour + 60_000 to "осталось 22 часа",
            hour + 60_000 to "осталось 1 час", 12 * hour + 60_000 to "осталось 12 часов", 90_000L to "осталось 2 минуты",
            21 * 60_000L - 5_000 to "осталось 21 минута", 0L to "∞ навсегда",
        )
        for ((ms, expected) in cases) assertEquals(expected, line(ms))

        // With the expiry already past, the line reads no active subscription and the toggle is
        // disabled. The stale connected flag is cleared in both the state and Session.
        Session.subExpiryMs = System.currentTimeMillis() - 1
        Session.vpnConnected = true
        val state = ConnectVpnWidgetUpdater.buildState(app, refreshPing = false)
        assertEquals("Подписка: Нет активной подписки", state.subscriptionText)
        assertFalse(state.toggleEnabled || state.connected || Session.vpnConnected)
        val views = ConnectVpnWidgetUpdater.buildRemoteViews(app, state).apply(app, FrameLayout(app))
        // While the toggle is disabled, neither the click on the built views nor a direct
        // handleToggle starts a service or an activity.
        views.findViewById<View>(R.id.widget_toggle).performClick()
        ConnectVpnWidgetUpdater.handleToggle(app)
        waitUntil { true }
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
