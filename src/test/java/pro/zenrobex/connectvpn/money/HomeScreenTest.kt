/*
 * Walks the home screen through one long scenario against the test server. It covers subscription
 * time and traffic, the location rows and their pings, and choosing a location while disconnected
 * and while connected. It then checks refresh and resume updates, lifetime and expired
 * subscriptions, and the overflow menu. VpnController's state is set directly throughout, so no
 * tunnel is started.
 */
package pro.zenrobex.connectvpn.money

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pro.zenrobex.connectvpn.AppTestBase
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.BalanceActivity
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.InviteActivity
import pro.zenrobex.connectvpn.ui.PromoActivity
import pro.zenrobex.connectvpn.ui.RenewActivity
import pro.zenrobex.connectvpn.ui.SettingsActivity
import pro.zenrobex.connectvpn.ui.SplitTunnelActivity
import pro.zenrobex.connectvpn.ui.TicketsActivity
import pro.zenrobex.connectvpn.vpn.VpnController
import pro.zenrobex.connectvpn.vpn.VpnState

class HomeScreenTest : AppTestBase() {
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsSubscriptionTrafficAndLocationsAndOpensTheMenuScreens() {
        // The VPN state starts disconnected so that location taps take effect at once.
        VpnController.setState(VpnState.DISCONNECTED)
        signedIn() // a verified new account: the 3-day trial
        val acc = server.accounts["user@example.com"]!!
        // 512 MiB up plus 1 GiB down is 1.5 GiB, shown with a decimal comma.
        acc.uploadBytes = 512L shl 20
        acc.downloadBytes = 1L shl 30
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = ctl.get()
        val rows = home.findViewById<LinearLayout>(R.id.locations_list)
        waitUntil { rows.childCount == 3 }
        val until = SimpleDateFormat("dd.MM.yy, HH:mm", Locale.getDefault()).format(Date(acc.expiryMs))
        // A three-day trial read moments after it began shows 2 days 23 hours left, because the
        // count rounds down.
        assertEquals("До $until (осталось 2 дн. 23 ч.)", home.text(R.id.time_left))
        assertEquals("Трафик: 1,5 ГБ из 100,0 ГБ", home.text(R.id.traffic_text))
        assertEquals(
            listOf("🇩🇪 Germany", "🇳🇱 Netherlands", "🇫🇮 Finland"),
            (0 until 3).map { rows.getChildAt(it).run { text(R.id.location_flag) + " " + text(R.id.location_title) } },
        )
        assertEquals("VLESS · TCP · NONE", rows.getChildAt(0).text(R.id.location_protocol))

        // The 30 s ticker redraws the line.
        home.findViewById<TextView>(R.id.time_left).text = ""
        // The line was blanked so that only a redraw by the ticker can restore it. Idling the main
        // looper for 30 s runs the ticker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("До $until (осталось 2 дн. 23 ч.)", home.text(R.id.time_left))

        // Pinging reaches the links' host (the stand-in).
        home.findViewById<View>(R.id.ping_btn).performClick()
        waitUntil { (0 until 3).all { Regex("● \\d+ мс").matches(rows.getChildAt(it).text(R.id.location_ping)) } }

        // Choosing a location; while connected a hint tells to reconnect; the choice survives a refresh.
        rows.getChildAt(1).performClick()
        // While disconnected, a tap selects the row's link at once.
        assertEquals(server.vlessLinks(acc)[1], Session.selectedSubLink)
        VpnController.setState(VpnState.CONNECTED)
        // While connected, the tap shows a reconnect hint. The later assertion shows the choice
        // was still stored.
        rows.getChildAt(2).performClick()
        waitForToast("Переподключитесь, чтобы сменить локацию")
        VpnController.setState(VpnState.DISCONNECTED)
        // Set 10 days plus 10 minutes ahead, so the refreshed line still reads 10 days 0 hours
        // after a few seconds pass.
        acc.expiryMs = System.currentTimeMillis() + 10 * 86_400_000L + 600_000
        home.findViewById<View>(R.id.refresh_btn).performClick()
        waitForToast("Подписка обновлена")
        assertEquals("осталось 10 дн. 0 ч.)", home.text(R.id.time_left).substringAfter("("))
        assertEquals(server.vlessLinks(acc)[2], Session.selectedSubLink)

        // Refreshed on resume: lifetime, then none.
        acc.lifetime = true
        ctl.pause().resume()
        waitUntil { home.text(R.id.time_left) == "Пожизненная подписка" }
        acc.lifetime = false
        // A negative expiry with lifetime off means no subscription: the rows are hidden and the
        // buy button is shown.
        acc.expiryMs = -1
        ctl.pause().resume()
        waitUntil { home.text(R.id.time_left) == "Нет активной подписки" }
        assertEquals(View.GONE to View.VISIBLE, rows.visibility to home.findViewById<View>(R.id.buy_btn).visibility)

        // The overflow menu opens each screen.
        listOf(
            "Купить подписку" to RenewActivity::class.java, "Пригласить друга" to InviteActivity::class.java,
            "Ввести промокод" to PromoActivity::class.java, "Баланс" to BalanceActivity::class.java,
            "Исключения приложений" to SplitTunnelActivity::class.java, "Настройки" to SettingsActivity::class.java,
            "Поддержка" to TicketsActivity::class.java,
        ).forEach { (title, screen) ->
            home.findViewById<View>(R.id.menu_btn).performClick()
            val list = shadowOf(home.application).latestPopupWindow.contentView as ListView
            // Menu entries are found by title, so the test does not depend on their order. first
            // throws if a title is missing.
            val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
            list.performItemClick(list.getChildAt(pos), pos, 0)
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component?.className)
        }
    }
}
