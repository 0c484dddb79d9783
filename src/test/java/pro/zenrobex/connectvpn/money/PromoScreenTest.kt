/*
 * Tests the referral promo-code screen, both after registration and from the menu. open builds its
 * intent with an optional plan and the registration flag, and apply types a code and taps apply.
 * One test applies a friend's code in lowercase and goes home. The other gets the own-code
 * refusal, a rounded-up hint near the window's end, skip to payment for the chosen plan, and the
 * menu variant without skip.
 */
package pro.zenrobex.connectvpn.money

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.zenrobex.connectvpn.AppTestBase
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.PaymentActivity
import pro.zenrobex.connectvpn.ui.PromoActivity

class PromoScreenTest : AppTestBase() {
    private fun open(plan: String? = null, registration: Boolean = true) =
        launch(PromoActivity::class.java, PromoActivity.intent(RuntimeEnvironment.getApplication(), plan, registration))

    private fun PromoActivity.apply(code: String) {
        findViewById<EditText>(R.id.code).setText(code)
        findViewById<View>(R.id.apply_btn).performClick()
    }

    @Test
    fun registrationAppliesAFriendsCodeAndGoesHome() {
        signedIn("friend@example.com")
        val friend = server.accounts["friend@example.com"]!!
        // The friend is signed in first so their account and code exist; the second sign-in makes
        // the new account the current one.
        signedIn("new@example.com")
        val promo = open()
        val hint = promo.findViewById<TextView>(R.id.hint)
        waitUntil { hint.visibility == View.VISIBLE }
        assertEquals("Промокод друга можно ввести ещё 72 ч.", hint.text.toString())
        assertEquals(View.VISIBLE, promo.findViewById<View>(R.id.skip_btn).visibility)

        promo.apply("  ")
        waitForToast("Введите промокод")
        // A lowercase copy is still accepted, so codes match regardless of case.
        promo.apply(friend.promoCode.lowercase())
        waitForToast("Промокод применён: скидка 10% на оплату")
        assertEquals(HomeActivity::class.java.name, nextStarted(promo).component?.className)
        assertEquals("friend@example.com", server.accounts["new@example.com"]!!.referredBy)
        // The friend's referral count rises as soon as the code is applied, before any payment.
        assertEquals(1, friend.referrals)
    }

    @Test
    fun refusedCodeStaysHintRoundsUpAndSkipGoesToTheChosenPlan() {
        signedIn()
        val acc = server.accounts["user@example.com"]!!
        // Moving 71 h 48 min ahead leaves 12 min of the 72 h window, and the hint rounds that up
        // to 1 h rather than 0.
        server.now = { System.currentTimeMillis() + 71 * 3_600_000L + 48 * 60_000L } // 0.2 h of the window left
        val promo = open(plan = "3m")
        val hint = promo.findViewById<TextView>(R.id.hint)
        waitUntil { hint.visibility == View.VISIBLE }
        assertEquals("Промокод друга можно ввести ещё 1 ч.", hint.text.toString())

        promo.apply(acc.promoCode)
        waitForToast("Нельзя применить собственный промокод")
        assertFalse(promo.isFinishing)
        assertNull(acc.referredBy)

        promo.findViewById<View>(R.id.skip_btn).performClick()
        val pay = shadowOf(promo).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, pay.component?.className)
        // renew defaults to true in this lookup, so reading false proves the screen set it.
        assertEquals("3m" to false, pay.getStringExtra("plan") to pay.getBooleanExtra("renew", true))

        // Opened from the menu: no skip, and back only closes.
        val fromMenu = open(registration = false)
        assertEquals(View.GONE, fromMenu.findViewById<View>(R.id.skip_btn).visibility)
        fromMenu.findViewById<View>(R.id.back).performClick()
        assertTrue(fromMenu.isFinishing)
        assertNull(shadowOf(fromMenu).nextStartedActivity)
    }
}
