package pro.zenrobex.connectvpn.update

/** The update server's description of its latest APK (see AppUpdater.fetchLatestInfo). */
data class AppUpdateInfo(
    val sha256: String,
    val size: Long,
    val mtime: Long,
    val downloadUrl: String,
)
