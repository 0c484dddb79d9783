package pro.zenrobex.connectvpn

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.zenrobex.connectvpn.ui.PlansActivity
import pro.zenrobex.connectvpn.ui.SplashActivity
import pro.zenrobex.connectvpn.update.AppUpdater

/**
 * Job 20 and job 1's background check. Under Robolectric the installed APK (applicationInfo.sourceDir)
 * is the build's target/resources.ap_: a real archive of this package at version code 0.
 */
class AppUpdaterTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dm get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /** Robolectric's DownloadManager numbers downloads from 0, a device's from 1: use up the 0. */
    @Before
    fun skipIdZero() {
        (app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(DownloadManager.Request(Uri.parse("http://127.0.0.1/")))
    }

    /** What DownloadManager would do: the file lands at its destination and the row turns successful. */
    private fun finishDownload(id: Long, bytes: ByteArray) {
        val request = shadowOf(dm.getRequest(id))
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    /** Starts the app, waits for the start screen and [others] more screens, and returns those. */
    private fun startApp(others: Int): List<Intent> {
        val splash = launch(SplashActivity::class.java)
        val started = mutableListOf<Intent>()
        waitUntil { generateSequence { shadowOf(splash).nextStartedActivity }.toCollection(started).size == others + 1 }
        assertEquals(1, started.count { it.component?.className == PlansActivity::class.java.name })
        return started.filter { it.component == null }
    }

    @Test
    fun newerBuildIsDownloadedAndOfferedForInstall() {
        startApp(0)
        waitUntil { dm.requestCount == 2 }
        val request = shadowOf(dm.getRequest(1))
        assertEquals("${server.url}/app/download/ConnectVPN.apk", request.uri.toString())
        assertEquals(Uri.fromFile(AppUpdater.apkFile(app)), request.destination)
        finishDownload(1, server.latestApk!!)

        // DownloadManager's completion broadcast: another download's id starts nothing, this one's
        // brings up the install prompt with no restart.
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
        app.sendBroadcast(Intent(complete).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        waitUntil { true }
        assertNull(shadowOf(app).nextStartedActivity)
        app.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        waitUntil { true }
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val install = startApp(1).single()
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(server.latestApk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
        assertEquals(2, dm.requestCount)
    }

    @Test
    fun buildsThatAreNoUpdateAreNotOffered() {
        server.latestApk = File(app.applicationInfo.sourceDir).readBytes()
        assertFalse(AppUpdater.updateAvailable(app, AppUpdater.fetchLatestInfo()!!))
        server.latestApk = null
        assertNull(AppUpdater.fetchLatestInfo())

        // A download that does not match the announced hash is deleted and not installed.
        server.latestApk = "build 2".toByteArray()
        val next = AppUpdater.fetchLatestInfo()!!
        val id2 = AppUpdater.enqueueDownload(app, next.downloadUrl, next.sha256)
        finishDownload(id2, "tampered".toByteArray())
        assertFalse(AppUpdater.resumePendingInstall(app))
        assertFalse(AppUpdater.apkFile(app).exists())
        assertFalse(AppUpdater.hasPendingDownload(app))
        assertNull(shadowOf(app).nextStartedActivity)

        // Another archive of the installed version: downloaded, found not newer, never offered again.
        server.latestApk = java.io.ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                ZipFile(app.applicationInfo.sourceDir).use { z ->
                    out.putNextEntry(ZipEntry("AndroidManifest.xml"))
                    z.getInputStream(z.getEntry("AndroidManifest.xml")).copyTo(out)
                }
            }
        }.toByteArray()
        val sameVersion = AppUpdater.fetchLatestInfo()!!
        assertTrue(AppUpdater.updateAvailable(app, sameVersion))
        finishDownload(AppUpdater.enqueueDownload(app, sameVersion.downloadUrl, sameVersion.sha256), server.latestApk!!)
        assertTrue(AppUpdater.resumePendingInstall(app))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(AppUpdater.hasPendingDownload(app))
        AppUpdater.apkFile(app).delete()
        assertFalse(AppUpdater.updateAvailable(app, sameVersion))
    }
}
