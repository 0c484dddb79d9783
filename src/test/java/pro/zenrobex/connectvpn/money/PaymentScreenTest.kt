/*
 * Tests paying from the renew screen through the payment screen to home, against the test server's
 * in-memory accounts and payments. choosePlan taps a plan on the renew screen and returns the
 * intent it started, and each test then launches PaymentActivity with such an intent. The tests
 * cover a card payment that the test marks paid, an immediate payment from balance at a referral
 * discount, and a pending purchase whose page handles popups, reopens and is canceled on back.
 */
package pro.zenrobex.connectvpn.money

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pro.zenrobex.connectvpn.AppTestBase
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.PaymentActivity
import pro.zenrobex.connectvpn.ui.RenewActivity

class PaymentScreenTest : AppTestBase() {
    private fun webUrl(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.web)).lastLoadedUrl

    /** Opens Renew, waits for its plans and taps the one whose label starts with [title]. */
    private fun choosePlan(title: String, useBalance: Boolean = false): Pair<RenewActivity, Intent> {
        val renew = launch(RenewActivity::class.java, Intent().putExtra("renew_flow", true))
        val plans = renew.findViewById<LinearLayout>(R.id.plans_container)
        // Plans arrive asynchronously, so five buttons mean they are loaded, and the tap below
        // scans only these five.
        waitUntil { plans.childCount == 5 }
        renew.findViewById<CheckBox>(R.id.use_balance).isChecked = useBalance
        (0 until 5).map { plans.getChildAt(it) as Button }.first { it.text.startsWith(title) }.performClick()
        // The started intent is returned, not launched, so tests can check its extras first.
        return renew to nextStarted(renew)
    }

    @Test
    fun renewByCardEndsOnHomeOnceTheTestMarksThePaymentPaid() {
        signedIn() // 3-day trial
        val acc = server.accounts["user@example.com"]!!
        val trialEnd = acc.expiryMs
        val (renew, pay) = choosePlan("1 месяц")
        assertEquals("Баланс: 0 ₽", renew.findViewById<TextView>(R.id.balance).text.toString())
        assertEquals(PaymentActivity::class.java.name, pay.component?.className)
        val payment = launch(PaymentActivity::class.java, pay)
        waitUntil { server.payments.isNotEmpty() }
        val p = server.payments.values.single()
        assertEquals("renew" to "1m", p.kind to p.plan)
        waitUntil { webUrl(payment) == "${server.url}/pay/${p.id}" }

        payment.findViewById<View>(R.id.check_now_btn).performClick()
        // While the payment is unpaid, a manual check only shows this toast and starts nothing.
        waitForToast("Платёж ещё не подтверждён. Нажмите ещё раз через несколько секунд.")

        p.paid = true // only test code marks a payment paid
        // Advancing the main looper's clock by 4 s runs what the screen has scheduled for that
        // time; the test relies on this to notice the payment without a second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val home = nextStarted(payment)
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // The month is added to the trial end, not to now: 30 × 86,400,000 ms = 2,592,000,000 ms
        // past trialEnd.
        assertEquals(trialEnd + 30 * 86_400_000L, home.getLongExtra(HomeActivity.EXTRA_SUB_EXPIRY_MS, 0))
        assertTrue(home.getBooleanExtra(HomeActivity.EXTRA_SUB_ACTIVE, false))
        waitForToast("Подписка активна")
    }

    @Test
    fun renewPricesShowTheDiscountAndASufficientBalancePaysAtOnce() {
        signedIn()
        val acc = server.accounts["user@example.com"]!!
        val trialEnd = acc.expiryMs
        acc.referredBy = "friend@example.com" // test code: a referred account gets the discount
        acc.balance = 1000.0
        val (renew, pay) = choosePlan("1 месяц", useBalance = true)
        assertEquals("Баланс: 1000 ₽", renew.findViewById<TextView>(R.id.balance).text.toString())
        val plans = renew.findViewById<LinearLayout>(R.id.plans_container)
        // For a referred account the periodic plans show −10% and the lifetime plan −5%; only
        // buttons 0, 1 and 4 are checked here.
        assertEquals(
            listOf("1 месяц\n179.1 ₽  (−10%)", "3 месяца\n494.1 ₽  (−10%)", "Навсегда\n4740.5 ₽  (−5%)"),
            listOf(0, 1, 4).map { (plans.getChildAt(it) as Button).text.toString() },
        )
        assertEquals(listOf(true, true, "1m"), listOf(pay.getBooleanExtra("use_balance", false), pay.getBooleanExtra("renew", false), pay.getStringExtra("plan")))

        // With use_balance on and 1000 ₽ covering the 179.1 ₽ price, the payment is settled from
        // balance at once, so the payment screen goes straight to home.
        val home = nextStarted(launch(PaymentActivity::class.java, pay))
        assertEquals(trialEnd + 30 * 86_400_000L, home.getLongExtra(HomeActivity.EXTRA_SUB_EXPIRY_MS, 0))
        // 1000 − 179.1 = 820.9, and the 0.001 delta absorbs floating-point error.
        assertEquals(820.9, acc.balance, 0.001)
        assertEquals("balance", server.payments.values.single().method)
    }

    @Test
    fun pendingPurchasePageReopensAndIsCanceledOnClose() {
        signedIn(verified = false) // no trial: a first purchase
        val payment = launch(PaymentActivity::class.java, Intent().putExtra("plan", "3m"))
        waitUntil { server.payments.isNotEmpty() }
        val p = server.payments.values.single()
        assertEquals("purchase", p.kind)
        val url = "${server.url}/pay/${p.id}"
        waitUntil { webUrl(payment) == url }
        val web = payment.findViewById<WebView>(R.id.web)

        // A page opened as a new window navigates in the main WebView.
        val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = web.WebViewTransport() }
        // The screen is expected to put a popup WebView into the transport message, which is read
        // back on the next line.
        shadowOf(web).webChromeClient.onCreateWindow(web, false, true, msg)
        val popup = (msg.obj as WebView.WebViewTransport).webView
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("$url?step=bank"))
        assertEquals("$url?step=bank", webUrl(payment))

        payment.findViewById<View>(R.id.reopen_payment_btn).performClick()
        // Reopen reloads the original payment URL, dropping the bank step query.
        assertEquals(url, webUrl(payment))
        payment.onBackPressedDispatcher.onBackPressed()
        assertTrue(payment.isFinishing)
        // Closing a pending payment makes the screen ask the server to cancel it; the cancel
        // arrives asynchronously, hence the wait.
        waitUntil { p.status == "canceled" }
    }

    /**
     * A minimal main-frame GET with a user gesture, enough to feed shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
