/*
 * Drives the invite screen against the test server. It seeds the account's referral count and
 * earnings, then checks the shown promo code, stats and rules text. It also checks that copy puts
 * the code on the clipboard, and that share starts a chooser whose send intent carries the invite
 * text and a content URI to a copy of the installed APK.
 */
package pro.zenrobex.connectvpn.money

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pro.zenrobex.connectvpn.AppTestBase
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.ui.InviteActivity

class InviteScreenTest : AppTestBase() {
    @Test
    fun inviteShowsCodeAndStatsCopiesAndSharesTextWithTheApk() {
        signedIn()
        val acc = server.accounts["user@example.com"]!!
        acc.referrals = 2 // test code: two friends paid
        acc.referralEarned = 150.5
        val invite = launch(InviteActivity::class.java)
        val stats = invite.findViewById<TextView>(R.id.stats)
        // Stats appear only after the screen loads them, so the test waits for non-empty text
        // before reading any field.
        waitUntil { stats.text.isNotEmpty() }
        assertEquals(acc.promoCode, invite.findViewById<TextView>(R.id.promo).text.toString())
        assertEquals("Приглашено друзей: 2\nЗаработано: 150.5 ₽", stats.text.toString())
        assertEquals(
            "Вы получаете 20% с каждой оплаты приглашённого друга. Другу — скидка 10% на подписку на срок и 5% на пожизненную.",
            invite.findViewById<TextView>(R.id.referral_rules).text.toString(),
        )

        invite.findViewById<View>(R.id.copy_btn).performClick()
        waitForToast("Скопировано")
        val clip = (invite.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(acc.promoCode, clip.getItemAt(0).text.toString())

        // Robolectric's sourceDir is the built resources APK: it stands for the installed APK.
        invite.findViewById<View>(R.id.share_btn).performClick()
        // Share starts a chooser, and the actual send intent is nested in it as EXTRA_INTENT.
        val chooser = nextStarted(invite)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Попробуй ConnectVPN со скидкой 10%! Мой промокод: ${acc.promoCode}", send.getStringExtra(Intent.EXTRA_TEXT))
        val apk = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://pro.zenrobex.connectvpn.fileprovider/share_cache/ConnectVPN-share.apk", apk.toString())
        // The bytes read through the content resolver must match the APK at sourceDir, which shows
        // the shared file is a full copy and not just a matching name.
        assertArrayEquals(
            File(invite.applicationInfo.sourceDir).readBytes(),
            invite.contentResolver.openInputStream(apk)!!.use { it.readBytes() },
        )
    }
}
