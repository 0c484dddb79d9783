/*
 * Tests the language picker on the start screen: choosing a row saves the tag in Session, sets
 * AppCompat's application locales and closes the dialog. The test then changes qualifiers and
 * recreates the screen itself, and checks the hint text, the button drawable and the marked row.
 * It also checks the widget's string, and that ConnectApp.onCreate applies the saved tag again.
 * Application locales are emptied at the start and end because they are set through a static call
 * and would reach other tests.
 */
package pro.zenrobex.connectvpn

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.PlansActivity
import pro.zenrobex.connectvpn.widget.ConnectVpnWidgetUpdater

/** Job 17: the picked language is saved, applied and shown; the saved one is applied at start. */
class LanguageTest : AppTestBase() {
    /**
     * Reads the rows of the most recently shown dialog's language list, in order.
     */
    private fun pickerRows(): List<View> =
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.language_list).let { list -> (0 until list.childCount).map(list::getChildAt) }
    private fun View.title() = findViewById<TextView>(R.id.lang_title).text.toString()

    @Test
    fun pickingEnglishShowsTheAppInEnglishAlsoAfterARestart() {
        val app = RuntimeEnvironment.getApplication()
        // Emptied so the start screen first shows its default-language hint.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        val controller = Robolectric.buildActivity(PlansActivity::class.java).setup()
        assertEquals("Нажмите кнопку, чтобы войти и подключиться", controller.get().text(R.id.start_hint))
        controller.get().click(R.id.language_btn)
        val dialog = ShadowDialog.getLatestDialog()
        // Eight languages are offered.
        assertEquals(8, pickerRows().size)
        pickerRows().single { it.title() == "English" }.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("en", Session.languageTag)
        // The tag becomes the whole application locale list.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        // What Android does with the app's new locales: a configuration change that recreates the screen.
        RuntimeEnvironment.setQualifiers("+en")
        val screen = controller.recreate().get()
        assertEquals("Tap the button to sign in and connect", screen.text(R.id.start_hint))
        // The language button's icon switches to the lang_en drawable.
        assertEquals(R.drawable.lang_en, shadowOf(screen.findViewById<ImageView>(R.id.language_btn).drawable).createdFromResId)
        screen.click(R.id.language_btn)
        // Exactly one row, English, shows its selected mark.
        assertEquals(listOf("English"), pickerRows().filter { it.findViewById<View>(R.id.lang_selected).visibility == View.VISIBLE }.map { it.title() })
        // The widget reads its strings in the saved language itself.
        assertEquals("Ping: not connected", ConnectVpnWidgetUpdater.buildState(app, refreshPing = false).pingText)

        // A restart: the app applies the saved language at start.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        (app as ConnectApp).onCreate()
        // onCreate applies the saved tag again after the locales were cleared.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Cleared again so that English does not carry into later tests.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }
}
