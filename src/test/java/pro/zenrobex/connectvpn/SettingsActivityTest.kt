/*
 * Drives the settings screen against the test server: profile fields loaded from the account,
 * phone saving, email verification through a separate verify screen, two-factor setup with
 * clipboard copies and then disabling, and the refusals on bad input. Each test signs in, opens
 * the screen through openSettings, and checks both the visible texts and the server's account
 * record. A pass therefore means each change reached the server and the screen shows the result.
 */
package pro.zenrobex.connectvpn

import android.app.Activity
import android.content.ClipboardManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pro.zenrobex.connectvpn.ui.EmailVerifyActivity
import pro.zenrobex.connectvpn.ui.SettingsActivity
import stubs.server.Totp

class SettingsActivityTest : AppTestBase() {

    /**
     * Returns only once the email line is filled, which marks the end of the profile load;
     * asserting on other fields before that would race the load.
     */
    private fun openSettings(): SettingsActivity =
        launch(SettingsActivity::class.java).also { s -> waitUntil { s.text(R.id.email_value).isNotEmpty() } }

    @Test
    fun profilePhoneAndEmailVerification() {
        signedIn(verified = false)
        // The account's phone is stored as a country code and a national number. The screen is
        // expected to show the code as a country entry and the rest in the number field.
        server.accounts["user@example.com"]!!.apply { phoneCountry = "+375"; phoneNumber = "291234567" }
        val s = openSettings()
        assertEquals("user@example.com", s.text(R.id.email_value))
        assertEquals(str(R.string.settings_email_unverified), s.text(R.id.email_status))
        assertEquals("Беларусь (+375)", s.text(R.id.country_input))
        assertEquals("291234567", s.text(R.id.phone_input))

        s.type(R.id.phone_input, "447654321")
        s.click(R.id.save_phone_btn)
        waitForToast(str(R.string.settings_phone_saved))
        // The saved value is the country code joined to the newly typed number: +375 plus
        // 447654321.
        assertEquals("+375447654321", server.accounts["user@example.com"]!!.phoneE164)

        s.click(R.id.verify_email_btn)
        // The verify screen is not started on its own under Robolectric. The captured intent is
        // launched by hand, and its result is fed back to the settings screen with receiveResult.
        val started = nextStarted(s)
        val verify = launch(EmailVerifyActivity::class.java, started)
        // The code is read from the last message the test server queued, so no real mail is
        // involved.
        verify.type(R.id.code, server.outbox.last().code)
        verify.click(R.id.confirm_btn)
        waitUntil { verify.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        shadowOf(s).receiveResult(started, Activity.RESULT_OK, null)
        waitUntil { s.text(R.id.email_status) == str(R.string.settings_email_verified) }
        assertFalse(s.shown(R.id.verify_email_btn))
    }

    @Test
    fun twoFactorSetupAndDisable() {
        signedIn()
        val s = openSettings()
        s.click(R.id.enable_2fa_btn)
        waitUntil { s.shown(R.id.setup_group) }
        val secret = s.text(R.id.secret_value)
        val otpauth = s.text(R.id.otpauth_value)
        // The otpauth line must embed the same secret that is shown as text, so an authenticator
        // gets the same key from either.
        assertTrue(otpauth, otpauth.startsWith("otpauth://totp/") && "secret=$secret" in otpauth)
        val clipboard = s.getSystemService(ClipboardManager::class.java)
        s.click(R.id.copy_secret_btn)
        assertEquals(secret, clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(ShadowToast.showedToast(str(R.string.two_factor_secret_copied)))
        s.click(R.id.copy_otpauth_btn)
        assertEquals(otpauth, clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(ShadowToast.showedToast(str(R.string.two_factor_otpauth_copied)))

        // Totp computes the current code from the shown secret, the way an authenticator app
        // would.
        s.type(R.id.two_factor_code, Totp.code(secret))
        s.click(R.id.confirm_setup_btn)
        waitForToast(str(R.string.settings_2fa_enabled_toast))
        assertTrue(server.accounts["user@example.com"]!!.twoFactorEnabled)
        assertEquals(str(R.string.settings_2fa_enabled), s.text(R.id.two_factor_status))

        s.click(R.id.disable_2fa_btn)
        assertTrue(s.shown(R.id.disable_group))
        s.type(R.id.disable_code, Totp.code(secret))
        s.click(R.id.confirm_disable_btn)
        waitForToast(str(R.string.settings_2fa_disabled_toast))
        assertFalse(server.accounts["user@example.com"]!!.twoFactorEnabled)
        assertTrue(s.shown(R.id.enable_2fa_btn))
    }

    @Test
    fun inputChecksAndServerRefusals() {
        signedIn()
        val s = openSettings()
        s.type(R.id.phone_input, "123")
        s.click(R.id.save_phone_btn)
        // Three digits are refused on the device: the toast is already there without waiting.
        assertEquals(str(R.string.settings_phone_invalid), ShadowToast.getTextOfLatestToast())
        s.type(R.id.phone_input, "12345")
        s.click(R.id.save_phone_btn)
        // Five digits pass the local check, but the server rejects the length and its message is
        // shown as the toast.
        waitForToast("Некорректная длина номера")
        assertNull(server.accounts["user@example.com"]!!.phoneE164)

        s.click(R.id.enable_2fa_btn)
        waitUntil { s.shown(R.id.setup_group) }
        s.type(R.id.two_factor_code, "12345")
        // A code shorter than six digits keeps the confirm button disabled. The click below still
        // shows the local invalid-code toast.
        assertFalse(s.findViewById<Button>(R.id.confirm_setup_btn).isEnabled)
        s.click(R.id.confirm_setup_btn)
        assertEquals(str(R.string.two_factor_code_invalid), ShadowToast.getTextOfLatestToast())
        // Builds a well-formed code that is sure to be wrong, because adding 500000 modulo 1000000
        // always changes the value. For example, 123456 becomes 623456 and 700000 becomes 200000,
        // padded back to six digits.
        val wrong = ((Totp.code(s.text(R.id.secret_value)).toInt() + 500_000) % 1_000_000).toString().padStart(6, '0')
        s.type(R.id.two_factor_code, wrong)
        s.click(R.id.confirm_setup_btn)
        waitForToast("Неверный код 2FA")
        assertFalse(server.accounts["user@example.com"]!!.twoFactorEnabled)
    }
}
