package pro.zenrobex.connectvpn

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.PlansActivity

/** Job 17: the language picker saves and applies the choice; the saved one is applied at start. */
class LanguageTest : AppTestBase() {
    @Test
    fun pickedLanguageIsSavedAppliedAndShown() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        val controller = Robolectric.buildActivity(PlansActivity::class.java).setup()
        val button = controller.get().findViewById<ImageView>(R.id.language_btn)
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val rows = dialog.findViewById<LinearLayout>(R.id.language_list)
        assertEquals(8, rows.childCount)
        val english = (0 until 8).map(rows::getChildAt)
            .single { it.findViewById<TextView>(R.id.lang_title).text == controller.get().getString(R.string.language_english) }
        english.performClick()
        assertEquals(false, dialog.isShowing)
        assertEquals("en", Session.languageTag)
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        controller.pause().resume()
        assertEquals(R.drawable.lang_en, shadowOf(button.drawable).createdFromResId)

        Session.languageTag = "kk"
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        (RuntimeEnvironment.getApplication() as ConnectApp).onCreate()
        assertEquals("kk", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }
}
