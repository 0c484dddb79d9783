/*
 * Launches every listed activity in turn with a signed-in account and checks that each one puts
 * some view under its content root. It then builds the home-screen widget's state and checks that
 * the widget's remote views, applied to a plain layout, show the same three texts. A ticket with
 * one message is stored on the server first, so the ticket screen has an existing id to open. The
 * payment screen is given a plan extra.
 */
package pro.zenrobex.connectvpn

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import pro.zenrobex.connectvpn.ui.*
import pro.zenrobex.connectvpn.widget.ConnectVpnWidgetUpdater
import stubs.server.Ticket
import stubs.server.TicketMessage

/** Build 3/3: every activity of the manifest starts with its layout, and the widget's views apply. */
class ActivitiesStartTest : AppTestBase() {
    @Test
    fun everyScreenAndTheWidgetInflate() {
        signedIn()
        // The ticket and its message take their ids and times from the server, so
        // TicketShowActivity, given this id below, finds a ticket that exists.
        val t = Ticket(server.nextId(), "user@example.com", "Help", server.now())
        t.messages.add(TicketMessage(server.nextId(), false, "text", server.now()))
        server.tickets[t.id] = t
        val screens: List<Pair<Class<out Activity>, Intent.() -> Unit>> = listOf(
            SplashActivity::class.java to {}, PlansActivity::class.java to {}, AuthActivity::class.java to {},
            TwoFactorLoginActivity::class.java to {}, EmailVerifyActivity::class.java to {},
            PasswordResetActivity::class.java to {}, HomeActivity::class.java to {}, RenewActivity::class.java to {},
            PaymentActivity::class.java to { putExtra("plan", "1m") }, PromoActivity::class.java to {},
            InviteActivity::class.java to {}, BalanceActivity::class.java to {}, SplitTunnelActivity::class.java to {},
            SettingsActivity::class.java to {}, TicketsActivity::class.java to {},
            TicketShowActivity::class.java to { putExtra("ticket_id", t.id) }, TicketCreateActivity::class.java to {},
        )
        val ctx = RuntimeEnvironment.getApplication()
        for ((cls, extras) in screens) {
            // Each pair's lambda runs through Intent.apply, which adds only that screen's extras
            // to an intent aimed at the class.
            val a = launch(cls, Intent(ctx, cls).apply(extras))
            // A condition that is already true still idles the main looper once, so work posted
            // during setup runs before the check.
            waitUntil { true }
            val content = a.findViewById<ViewGroup>(android.R.id.content)
            assertTrue(cls.simpleName, content.childCount > 0)
        }
        // With refreshPing = false, the state is built without measuring a ping.
        val state = ConnectVpnWidgetUpdater.buildState(ctx, refreshPing = false)
        // Applying the RemoteViews inflates the widget layout into real views under a new
        // FrameLayout, as a launcher would.
        val v = ConnectVpnWidgetUpdater.buildRemoteViews(ctx, state).apply(ctx, FrameLayout(ctx))
        assertEquals(state.subscriptionText, v.findViewById<TextView>(R.id.widget_subscription).text.toString())
        assertEquals(state.locationText, v.findViewById<TextView>(R.id.widget_location).text.toString())
        assertEquals(state.pingText, v.findViewById<TextView>(R.id.widget_ping).text.toString())
    }
}
