/*
 * Tests the split-tunnel screen. Fake packages are installed through the shadow package manager,
 * and one is preset as excluded in Session. The test then checks ordering, the preset tick, search
 * filtering, and that a tapped app ends up in the stored exclusion set.
 */
package pro.zenrobex.connectvpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.SplitTunnelActivity

/** Job 13: installed apps listed, search narrows, a ticked app is saved as excluded. */
class SplitTunnelTest : AppTestBase() {
    /**
     * The very tall screen lets the RecyclerView bind every row as a child, so titles() sees the
     * whole list.
     */
    @Test
    @Config(qualifiers = "+h2000dp")
    fun tickingAnAppExcludesIt() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((pkg, label) in listOf("com.example.bank" to "Bank", "org.sample.notes" to "My Notes", "com.example.game" to "Game")) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        Session.setExcludedApps(setOf("com.example.bank"))
        val controller = Robolectric.buildActivity(SplitTunnelActivity::class.java).setup()
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.installed_list)
        fun titles() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.app_title).text.toString() }
        waitUntil { titles().containsAll(listOf("Bank", "Game", "My Notes")) }
        // Rows are ordered by label, so Bank comes first, and its box is ticked from the preset
        // exclusion.
        assertEquals(titles().sorted(), titles())
        assertEquals(true, list.getChildAt(0).findViewById<CheckBox>(R.id.app_checkbox).isChecked)

        // Search matches package names: this prefix keeps the two com.example apps.
        screen.type(R.id.search_input, "com.example.")
        waitUntil { titles() == listOf("Bank", "Game") }
        // Search is trimmed and case-insensitive, so this finds the My Notes label.
        screen.type(R.id.search_input, "  NOTES ")
        waitUntil { titles() == listOf("My Notes") }
        list.getChildAt(0).performClick()
        // After the tap and a pause, the stored set holds both the preset entry and the newly
        // ticked app.
        controller.pause()
        assertEquals(setOf("com.example.bank", "org.sample.notes"), Session.excludedApps())
    }
}
