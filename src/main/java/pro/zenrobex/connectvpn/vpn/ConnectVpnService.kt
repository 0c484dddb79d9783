package pro.zenrobex.connectvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.SplashActivity
import pro.zenrobex.connectvpn.widget.ConnectVpnWidgetUpdater

/**
 * ConnectVPN foreground VPN service powered by Xray-core.
 */
class ConnectVpnService : VpnService() {

    companion object {
        private const val NOTIF_ID = 1001
        private const val CHANNEL = "connectvpn_vpn"
        const val ACTION_CONNECT = "pro.zenrobex.connectvpn.CONNECT"
        const val ACTION_DISCONNECT = "pro.zenrobex.connectvpn.DISCONNECT"
    }

    private var tun: ParcelFileDescriptor? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var disconnecting = false
    @Volatile private var connectPending = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Session.ensureInit(this)
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            ACTION_DISCONNECT -> disconnect()
        }
        // On a sticky restart the intent is null, so neither action runs.
        return START_STICKY
    }

    private fun connect() {
        // A connect request that arrives while a disconnect is still stopping Xray runs once it
        // has stopped.
        if (disconnecting) { connectPending = true; return }
        disconnecting = false
        Session.vpnConnected = false
        VpnController.setState(VpnState.CONNECTING)
        ConnectVpnWidgetUpdater.updateAll(this, false)
        startForeground(NOTIF_ID, buildNotification())

        val fallbackLink = Session.subLink
        val subType = Session.subLinkType

        scope.launch {
            var vlessLink = Session.selectedSubLink?.takeIf { it.startsWith("vless://") }
            if (vlessLink.isNullOrBlank() && fallbackLink != null) {
                vlessLink = VpnController.resolveVlessLink(fallbackLink, subType) ?: fallbackLink
            }
            if (!XrayCore.isAvailable()) { disconnect(); return@launch }
            if (vlessLink.isNullOrBlank()) { disconnect(); return@launch }
            val pfd = establishTun() ?: run { disconnect(); return@launch }
            if (XrayCore.start(vlessLink, pfd.fd)) {
                Session.vpnConnected = true
                VpnController.setState(VpnState.CONNECTED)
                ConnectVpnWidgetUpdater.updateAll(this@ConnectVpnService, true)
            } else {
                disconnect()
            }
        }
    }

    private fun establishTun(): ParcelFileDescriptor? {
        val b = Builder()
            .setSession("ConnectVPN")
            .addAddress("10.10.0.2", 32)
            .addDnsServer("1.1.1.1")
            .addRoute("0.0.0.0", 0)
            .setMtu(1500)
        // IPv6 is optional. If addAddress throws, the route is skipped too and the tunnel stays
        // IPv4-only.
        runCatching {
            b.addAddress("fd00:1:1:1::1", 128)
            b.addRoute("::", 0)
        }
        // Ручной блэклист — всегда исключаем свой пакет + выбранные приложения
        runCatching { b.addDisallowedApplication(packageName) }
        // Each package is added separately, so an uninstalled one is skipped without losing the
        // rest.
        Session.excludedApps().forEach { pkg ->
            runCatching { b.addDisallowedApplication(pkg) }
        }
        // A null result or a thrown exception both yield null, which makes connect() disconnect.
        return try { b.establish().also { tun = it } } catch (_: Exception) { null }
    }

    private fun disconnect() {
        // Every failure path in connect() calls this, so the flag makes repeated calls run once.
        // It is cleared only after the stop on the main thread.
        if (disconnecting) return
        disconnecting = true

        // Take the descriptor and clear the field before closing it, so onDestroy finds null and
        // does not close it a second time.
        val oldTun = tun
        tun = null

        // Сразу убираем VPN интерфейс, чтобы интернет вернулся без ожидания stop()
        runCatching { oldTun?.close() }

        Session.vpnConnected = false
        VpnController.setState(VpnState.DISCONNECTED)
        ConnectVpnWidgetUpdater.updateAll(this, false)
        stopForeground(STOP_FOREGROUND_REMOVE)

        // Останавливаем Xray в фоне с ограничением по времени
        scope.launch {
            try {
                // Xray gets at most 4000 ms to stop. The finally block still stops the service, or
                // runs a waiting connect, on timeout, failure or cancellation.
                withTimeoutOrNull(4000) {
                    runCatching { XrayCore.stop() }
                }
            } finally {
                withContext(Dispatchers.Main) {
                    disconnecting = false
                    // A connect that came in meanwhile keeps the service and starts the tunnel again.
                    if (connectPending) { connectPending = false; connect() } else stopSelf()
                }
            }
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "ConnectVPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, SplashActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.connected))
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    override fun onDestroy() {
        scope.cancel()
        runCatching { tun?.close() }
        Session.vpnConnected = false
        VpnController.setState(VpnState.DISCONNECTED)
        ConnectVpnWidgetUpdater.updateAll(this, false)
        super.onDestroy()
    }
}
