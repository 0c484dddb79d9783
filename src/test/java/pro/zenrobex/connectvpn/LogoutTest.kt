/*
 * Signs in, opens Home's menu and picks logout. It then checks that the start screen opens with a
 * cleared task, that the session is logged out and that the server holds no tokens.
 */
package pro.zenrobex.connectvpn

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.PlansActivity

class LogoutTest : AppTestBase() {
    @Test
    fun homeMenuLogoutClearsTheSessionAndOpensTheStartScreen() {
        signedIn()
        val home = launch(HomeActivity::class.java)
        home.findViewById<View>(R.id.menu_btn).performClick()
        // The app's androidx PopupMenu shows its items in a list inside a PopupWindow.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // The logout row is found by item id rather than by position, so the order of the menu
        // items does not matter.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == R.id.action_logout }
        list.performItemClick(null, row, 0)

        val next = nextStarted(home)
        assertEquals(PlansActivity::class.java.name, next.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK removes Home from the task, so Back cannot return to it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(Session.isLoggedIn())
        // The token is gone on the server as well, not only from the local session.
        assertTrue(server.tokens.isEmpty())
    }
}
