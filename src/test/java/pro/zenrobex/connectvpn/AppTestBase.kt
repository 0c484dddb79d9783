package pro.zenrobex.connectvpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.auth
import pro.zenrobex.connectvpn.data.emailVerifyCode
import stubs.server.ApiServer

/** Runs each test against a fresh API stand-in that the app's base URLs point at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = ApiServer().start()
        System.setProperty("connectvpn.server", server.url)
        // FileProvider keeps each authority's roots in a static map, while every test has new dirs.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("connectvpn.server")
    }

    /** Runs the main looper until [done] holds; the app's IO coroutines finish in between. */
    protected fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    protected fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits for the next activity [from] starts and returns its intent. */
    protected fun nextStarted(from: Activity): Intent {
        var next: Intent? = null
        waitUntil { shadowOf(from).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    protected fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    protected fun str(id: Int): String = ConnectApp.instance.getString(id)

    protected fun waitForToast(text: String) = waitUntil { ShadowToast.showedToast(text) }

    /** Signs an account up through the app's own calls; its e-mail verified unless told not to. */
    protected fun signedIn(email: String = "user@example.com", password: String = "secret1", verified: Boolean = true) =
        runBlocking {
            Api.auth(email, password)
            if (verified) Api.emailVerifyCode(server.outbox.last { it.to == email }.code)
        }
}
