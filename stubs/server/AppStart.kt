// Start runner, not a test: starts the API stand-in (ApiServer) and runs the app's launcher
// activity (SplashActivity) under Robolectric, the Android host here. It follows each screen the
// app opens, prints the visible texts of the screen it stays on (one per line) and saves a
// screenshot of it to target/start.png. Run it with `mvn -B test -Dtest=AppStart` (README, Start).
package stubs.server

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val server = ApiServer().start()
        System.setProperty("connectvpn.server", server.url)
        try {
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
            var screen: Activity
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                screen = Robolectric.buildActivity(cls, intent).setup().get()
                intent = settle(screen) ?: break
            }
            println("== ConnectVPN start screen: ${screen.javaClass.simpleName} (stand-in server ${server.url})")
            texts(screen.window.decorView).forEach(::println)
            val root = screen.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            val file = File(System.getProperty("basedir") ?: ".", "target/start.png")
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot ${root.width}x${root.height}: $file")
        } finally {
            server.shutdown()
            System.clearProperty("connectvpn.server")
        }
    }

    /** Lets [screen] run its start-up work (for up to 3 s); returns the next screen it opens, if any. */
    private fun settle(screen: Activity): Intent? {
        val end = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(screen).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is EditText -> listOfNotNull((v.text?.takeIf { it.isNotBlank() } ?: v.hint)?.toString())
        v is TextView -> listOfNotNull(v.text?.takeIf { it.isNotBlank() }?.toString())
        else -> emptyList()
    }
}
