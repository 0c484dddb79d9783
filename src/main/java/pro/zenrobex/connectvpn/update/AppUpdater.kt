/*
 * Checks a server for a newer build of this app, downloads it through the system DownloadManager
 * and hands it to the package installer, keeping all state in SharedPreferences so it survives
 * process restarts. fetchLatestInfo reads the server metadata, and updateAvailable compares the
 * server SHA-256 with a cached hash of the installed APK and with a remembered "accepted" hash.
 * enqueueDownload records a pending download id, the version code it started from and the expected
 * hash; onDownloadComplete or resumePendingInstall then checks the file and calls installApk. A
 * pending entry is dropped when the version code changes, when the download fails or vanishes, or
 * when the archive is not newer; in those cases its hash is marked accepted so the same server
 * build is not offered again.
 */
package pro.zenrobex.connectvpn.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import pro.zenrobex.connectvpn.R

object AppUpdater {

    private const val PREFS = "connectvpn_updater"
    /**
     * The three pending keys describe one download and are always written by enqueueDownload and
     * removed together by clearPending.
     */
    private const val KEY_PENDING_DOWNLOAD_ID = "pending_download_id"
    private const val KEY_PENDING_SOURCE_VC = "pending_source_vc"
    private const val KEY_PENDING_EXPECTED_SHA = "pending_expected_sha"
    /**
     * These five keys cache the installed APK's hash, valid only while version code, path, size
     * and mtime all match.
     */
    private const val KEY_INSTALLED_VC = "installed_vc"
    private const val KEY_INSTALLED_SRC_PATH = "installed_src_path"
    private const val KEY_INSTALLED_SRC_SIZE = "installed_src_size"
    private const val KEY_INSTALLED_SRC_MTIME = "installed_src_mtime"
    private const val KEY_INSTALLED_SHA = "installed_sha"
    /**
     * The accepted hash is stored with the version code that was current when it was accepted.
     */
    private const val KEY_ACCEPTED_REMOTE_SHA = "accepted_remote_sha"
    private const val KEY_ACCEPTED_REMOTE_VC = "accepted_remote_vc"
    private const val APK_FILENAME = "ConnectVPN.apk"

    /**
     * trimEnd removes a trailing slash so that "$base/app/api/version" never contains a double
     * slash. The system property `connectvpn.server` points it at another server, as in Api.
     */
    private val base: String
        get() = (System.getProperty("connectvpn.server") ?: "https://updates.example").trimEnd('/')

    /**
     * The client is used only for the metadata request; the APK itself is fetched by
     * DownloadManager, which these timeouts do not affect.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun currentVersionCode(context: Context): Long {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else @Suppress("DEPRECATION") pInfo.versionCode.toLong()
    }

    /**
     * Only the pending download is forgotten; the accepted-hash and installed-hash entries are
     * kept.
     */
    private fun clearPending(context: Context) {
        prefs(context).edit()
            .remove(KEY_PENDING_DOWNLOAD_ID)
            .remove(KEY_PENDING_SOURCE_VC)
            .remove(KEY_PENDING_EXPECTED_SHA)
            .apply()
    }

    private fun pendingExpectedSha(context: Context): String? =
        prefs(context).getString(KEY_PENDING_EXPECTED_SHA, null)

    /**
     * The default argument is evaluated at call time, so callers that already know the version
     * code pass it in to avoid a second lookup. A hash that is blank after trimming is ignored, so
     * an empty value is never stored as accepted.
     */
    private fun markAcceptedRemoteSha(context: Context, sha: String, installedVersionCode: Long = currentVersionCode(context)) {
        val normalizedSha = sha.trim().lowercase()
        if (normalizedSha.isEmpty()) return
        prefs(context).edit()
            // Only the latest accepted remote is kept.
            .putString(KEY_ACCEPTED_REMOTE_SHA, normalizedSha)
            .putLong(KEY_ACCEPTED_REMOTE_VC, installedVersionCode)
            .apply()
    }

    /**
     * The match holds only while the app is at or above the version code stored with the hash. For
     * example, if the hash was accepted at 40 and the app is later at 39, it no longer counts and
     * the build can be offered again. A stored value of -1 means nothing was accepted.
     */
    private fun isAcceptedRemoteSha(context: Context, sha: String): Boolean {
        val normalizedSha = sha.trim().lowercase()
        if (normalizedSha.isEmpty()) return false
        val prefs = prefs(context)
        val accepted = prefs.getString(KEY_ACCEPTED_REMOTE_SHA, null)?.trim()?.lowercase() ?: return false
        if (!accepted.equals(normalizedSha, ignoreCase = true)) return false
        val acceptedVc = prefs.getLong(KEY_ACCEPTED_REMOTE_VC, -1L)
        if (acceptedVc <= 0L) return false
        return currentVersionCode(context) >= acceptedVc
    }

    /**
     * Returns -1 when nothing is pending or when the pending entry was started from another
     * version code. If the code has grown since enqueueing (for example 40 to 41), the download
     * was evidently installed, so its expected hash is marked accepted at 41 before the entry is
     * cleared. A missing source version code does not invalidate the entry.
     */
    private fun pendingDownloadId(context: Context): Long {
        val prefs = prefs(context)
        val id = prefs.getLong(KEY_PENDING_DOWNLOAD_ID, -1L)
        if (id <= 0L) return -1L

        val sourceVersionCode = prefs.getLong(KEY_PENDING_SOURCE_VC, -1L)
        val currentVersionCode = currentVersionCode(context)
        if (sourceVersionCode > 0L && sourceVersionCode != currentVersionCode) {
            if (currentVersionCode > sourceVersionCode) {
                val pendingSha = prefs.getString(KEY_PENDING_EXPECTED_SHA, null)
                if (!pendingSha.isNullOrBlank()) {
                    markAcceptedRemoteSha(context, pendingSha, currentVersionCode)
                }
            }
            clearPending(context)
            return -1L
        }

        return id
    }

    /**
     * Returns null when the id is not positive or DownloadManager has no row for it. `use` closes
     * the cursor on every path, including the early returns inside the block.
     */
    private fun queryDownloadStatus(context: Context, downloadId: Long): Int? {
        if (downloadId <= 0L) return null
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
        cursor.use {
            if (!it.moveToFirst()) return null
            val columnIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            return it.getInt(columnIndex)
        }
    }

    /**
     * Returns true while a download is pending, running or paused, or has succeeded with an
     * archive newer than the installed app. Unknown, failed or file-less downloads are cleared.
     */
    fun hasPendingDownload(context: Context): Boolean {
        val id = pendingDownloadId(context)
        if (id <= 0L) return false

        val status = queryDownloadStatus(context, id)
        if (status == null) {
            clearPending(context)
            return false
        }

        if (status == DownloadManager.STATUS_FAILED) {
            clearPending(context)
            return false
        }

        if (status == DownloadManager.STATUS_SUCCESSFUL && !apkFile(context).exists()) {
            clearPending(context)
            return false
        }

        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            val apk = apkFile(context)
            val apkVc = apkArchiveVersionCode(context, apk)
            val currentVc = currentVersionCode(context)
            // If the archive's version code cannot be read, apkVc is null and the download still
            // counts as pending.
            if (apkVc != null && apkVc <= currentVc) {
                // If hashing fails, the expected hash recorded at enqueue time is remembered as
                // accepted instead.
                val sha = runCatching { sha256(apk) }.getOrNull() ?: pendingExpectedSha(context)
                if (!sha.isNullOrBlank()) {
                    markAcceptedRemoteSha(context, sha, currentVc)
                }
                clearPending(context)
                return false
            }
        }

        return true
    }

    /**
     * Passes the stored id so that the id check in onDownloadComplete always matches.
     */
    fun resumePendingInstall(context: Context): Boolean {
        val id = pendingDownloadId(context)
        if (id <= 0L) return false
        return onDownloadComplete(context, id)
    }

    /** Fetch latest metadata from server. Returns null if server has no APK/panel unavailable. */
    fun fetchLatestInfo(): AppUpdateInfo? {
        // Any exception, including network errors and a missing sha256 or download_url field,
        // yields null.
        return try {
            val req = Request.Builder()
                .url("$base/app/api/version")
                .get()
                .header("Accept", "application/json")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val json = JSONObject(body)
                // A JSON body carrying an "error" key is treated as having no build.
                if (json.has("error")) return null
                // The hash is lowercased so that it compares directly with the lowercase hex that
                // sha256 produces; size and mtime default to 0 when absent.
                AppUpdateInfo(
                    sha256 = json.getString("sha256").lowercase(),
                    size = json.optLong("size", 0),
                    mtime = json.optLong("mtime", 0),
                    downloadUrl = json.getString("download_url"),
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /** True when server build differs from what's installed (binary SHA-256). */
    fun updateAvailable(context: Context, info: AppUpdateInfo): Boolean {
        // The accepted-hash check runs first and returns without hashing any file.
        if (!shouldCheckUpdates()) return false
        if (isAcceptedRemoteSha(context, info.sha256)) return false

        // A leftover download that matches the server hash but is not newer than the installed app
        // shows that the server build is not an update; it is marked accepted and the pending
        // entry is cleared.
        val apk = apkFile(context)
        if (apk.exists()) {
            val downloadedSha = runCatching { sha256(apk) }.getOrNull()
            if (!downloadedSha.isNullOrBlank() && downloadedSha.equals(info.sha256, ignoreCase = true)) {
                val apkVc = apkArchiveVersionCode(context, apk)
                val currentVc = currentVersionCode(context)
                if (apkVc != null && apkVc <= currentVc) {
                    markAcceptedRemoteSha(context, info.sha256, currentVc)
                    clearPending(context)
                    return false
                }
            }
        }

        // When the installed APK cannot be hashed, no update is reported.
        val installed = installedApkSha256(context) ?: return false
        val sameAsInstalled = installed.equals(info.sha256, ignoreCase = true)
        if (sameAsInstalled) {
            // Marking a match as accepted lets later calls stop at isAcceptedRemoteSha without
            // hashing again.
            markAcceptedRemoteSha(context, info.sha256)
        }
        return !sameAsInstalled
    }

    /**
     * Hashing the whole base APK is costly, so the result is cached. Any change in version code,
     * path, size or mtime forces a rehash, and any exception yields null.
     */
    fun installedApkSha256(context: Context): String? {
        return try {
            val src = File(context.applicationInfo.sourceDir)
            if (!src.exists()) return null

            val vc = currentVersionCode(context)
            val srcPath = src.absolutePath
            val srcSize = src.length()
            val srcMtime = src.lastModified()
            val prefs = prefs(context)

            val cachedVc = prefs.getLong(KEY_INSTALLED_VC, -1L)
            val cachedPath = prefs.getString(KEY_INSTALLED_SRC_PATH, null)
            val cachedSize = prefs.getLong(KEY_INSTALLED_SRC_SIZE, -1L)
            val cachedMtime = prefs.getLong(KEY_INSTALLED_SRC_MTIME, -1L)
            val cachedSha = prefs.getString(KEY_INSTALLED_SHA, null)

            if (cachedVc == vc &&
                cachedPath == srcPath &&
                cachedSize == srcSize &&
                cachedMtime == srcMtime &&
                !cachedSha.isNullOrEmpty()
            ) {
                return cachedSha
            }

            val digest = sha256(src)
            prefs.edit()
                .putLong(KEY_INSTALLED_VC, vc)
                .putString(KEY_INSTALLED_SRC_PATH, srcPath)
                .putLong(KEY_INSTALLED_SRC_SIZE, srcSize)
                .putLong(KEY_INSTALLED_SRC_MTIME, srcMtime)
                .putString(KEY_INSTALLED_SHA, digest)
                .apply()
            digest
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads in 64 KiB chunks until read returns -1. Each byte becomes two lowercase hex digits,
     * giving 64 characters.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buf = ByteArray(65_536)
            while (true) {
                val n = fis.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns null for a missing file, an unparsable archive or a different package name, so a
     * foreign APK is never treated as older than the installed app.
     */
    private fun apkArchiveVersionCode(context: Context, file: File): Long? {
        if (!file.exists()) return null
        return try {
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            } ?: return null
            if (pi.packageName != context.packageName) return null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode.toLong()
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Enqueue download via system DownloadManager. Returns the download ID. */
    fun enqueueDownload(context: Context, downloadUrl: String, expectedSha256: String? = null): Long {
        if (!shouldCheckUpdates()) return -1L

        val pendingId = pendingDownloadId(context)
        if (pendingId > 0L) {
            val status = queryDownloadStatus(context, pendingId)
            if (status != DownloadManager.STATUS_FAILED && status != null) {
                return pendingId
            }
            clearPending(context)
        }

        // Clean up old file
        apkFile(context).delete()

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle(context.getString(R.string.update_notif_title))
            .setDescription(context.getString(R.string.update_notif_desc))
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, APK_FILENAME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverRoaming(true)
            .setAllowedOverMetered(true)

        // The source version code lets pendingDownloadId later tell whether the update was
        // installed.
        val id = dm.enqueue(request)
        val editor = prefs(context).edit()
            .putLong(KEY_PENDING_DOWNLOAD_ID, id)
            .putLong(KEY_PENDING_SOURCE_VC, currentVersionCode(context))

        // A blank expected hash removes any stale hash left by an earlier download.
        val normalizedExpectedSha = expectedSha256?.trim()?.lowercase()
        if (!normalizedExpectedSha.isNullOrEmpty()) {
            editor.putString(KEY_PENDING_EXPECTED_SHA, normalizedExpectedSha)
        } else {
            editor.remove(KEY_PENDING_EXPECTED_SHA)
        }

        editor.apply()
        return id
    }

    /**
     * One fixed path is shared by download, verification and installation.
     */
    fun apkFile(context: Context): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        return File(dir, APK_FILENAME)
    }

    /** Trigger system package installer for downloaded APK. */
    fun installApk(context: Context): Boolean {
        val file = apkFile(context)
        if (!file.exists()) return false

        // On O and later the per-app "install unknown apps" permission is required. Without it,
        // the settings screen is opened and false is returned so the caller can try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canInstall = context.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return false
            }
        }

        // The content URI uses the authority formed from the package name plus ".fileprovider".
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            // The read-grant flag lets the installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        return try {
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            // Fallback to ACTION_VIEW
            val fallback = Intent(Intent.ACTION_VIEW).apply {
                // The fallback tries ACTION_VIEW with the APK MIME type when
                // ACTION_INSTALL_PACKAGE cannot be started.
                setDataAndType(uri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            try {
                context.startActivity(fallback)
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Completion events for ids other than the pending one are ignored. A true result means the
     * download was handled, either by skipping or by launching the installer.
     */
    fun onDownloadComplete(context: Context, downloadId: Long): Boolean {
        val pendingId = pendingDownloadId(context)
        if (pendingId <= 0L || pendingId != downloadId) {
            return false
        }

        val status = queryDownloadStatus(context, downloadId)
        if (status == null) {
            clearPending(context)
            return false
        }

        // Pending, running or paused downloads stay recorded and return false; only a failed
        // download is cleared.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            if (status == DownloadManager.STATUS_FAILED) {
                clearPending(context)
            }
            return false
        }

        if (!apkFile(context).exists()) {
            clearPending(context)
            return false
        }

        val downloadedFileSha = runCatching { sha256(apkFile(context)) }.getOrNull()
        val apkVc = apkArchiveVersionCode(context, apkFile(context))
        val installedSha = installedApkSha256(context)
        val currentVc = currentVersionCode(context)

        // An archive that is not newer (for example archive 40 with app 40) is skipped. Its hash
        // is accepted, the entry is cleared and true is returned without prompting.
        if (apkVc != null && apkVc <= currentVc) {
            val downloadedSha = downloadedFileSha ?: pendingExpectedSha(context)
            if (!downloadedSha.isNullOrBlank()) {
                markAcceptedRemoteSha(context, downloadedSha, currentVc)
            }
            clearPending(context)
            return true
        }

        // If download completed but we are already on the same remote build, skip installer prompt.
        if (downloadedFileSha.isNullOrBlank() || installedSha.isNullOrBlank()) {
            // Unable to prove equality; fall through to the installer flow.
        } else if (downloadedFileSha.equals(installedSha, ignoreCase = true)) {
            // The downloaded file is byte-identical to the installed APK, so it is accepted
            // without prompting.
            markAcceptedRemoteSha(context, downloadedFileSha, currentVc)
            clearPending(context)
            return true
        }

        // When an expected hash was recorded, a missing or different file hash deletes the file
        // and clears the entry. With no recorded hash, installation proceeds without this check.
        val expectedSha = pendingExpectedSha(context)
        if (!expectedSha.isNullOrBlank() &&
            (downloadedFileSha.isNullOrBlank() || !downloadedFileSha.equals(expectedSha, ignoreCase = true))
        ) {
            apkFile(context).delete()
            clearPending(context)
            return false
        }

        // The pending entry is kept here; pendingDownloadId clears it once the version code
        // changes after installation.
        return installApk(context)
    }

    /**
     * Always returns true, so the gates in updateAvailable and enqueueDownload always pass.
     */
    fun shouldCheckUpdates(): Boolean = true
}
