/*
 * Shows the splash screen, then starts two independent coroutines on the activity's lifecycle
 * scope. One may resume an install or queue an update download. The other picks the first real
 * screen, opens it and finishes the splash. Because the two run side by side, the update work
 * never holds up navigation.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.zenrobex.connectvpn.data.Api
import pro.zenrobex.connectvpn.data.ApiException
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.data.me
import pro.zenrobex.connectvpn.databinding.ActivitySplashBinding
import pro.zenrobex.connectvpn.update.AppUpdater

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        val b = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Look for a newer APK in the background and queue its download if one exists.
        lifecycleScope.launch {
            // When update checks are off, no pending install is resumed and no download is queued.
            if (!AppUpdater.shouldCheckUpdates()) return@launch
            AppUpdater.resumePendingInstall(this@SplashActivity)
            withContext(Dispatchers.IO) {
                // An already pending download ends the lookup early, so no second download is
                // queued.
                if (AppUpdater.hasPendingDownload(this@SplashActivity)) return@withContext
                val info = AppUpdater.fetchLatestInfo() ?: return@withContext
                if (AppUpdater.updateAvailable(this@SplashActivity, info)) {
                    AppUpdater.enqueueDownload(this@SplashActivity, info.downloadUrl, info.sha256)
                }
            }
        }

        lifecycleScope.launch {
            val dest = decideDestination()
            startActivity(Intent(this@SplashActivity, dest))
            finish()
        }
    }

    /**
     * A logged-out user goes to PlansActivity. Otherwise the profile is fetched off the main
     * thread and Session.subExpiryMs is refreshed before HomeActivity is chosen.
     */
    private suspend fun decideDestination(): Class<*> {
        if (!Session.isLoggedIn()) return PlansActivity::class.java
        return try {
            val me = withContext(Dispatchers.IO) { Api.me() }
            Session.subExpiryMs = me.subExpiryMs
            HomeActivity::class.java
        } catch (e: ApiException) {
            // Only a 401 clears the session, but every ApiException still leads to PlansActivity.
            if (e.httpCode == 401) Session.clear()
            PlansActivity::class.java
        } catch (e: CancellationException) {
            // The screen was left while the profile was loading: nothing is opened.
            throw e
        } catch (e: Exception) {
            // Any other failure keeps the stored session and opens HomeActivity anyway.
            HomeActivity::class.java
        }
    }
}
