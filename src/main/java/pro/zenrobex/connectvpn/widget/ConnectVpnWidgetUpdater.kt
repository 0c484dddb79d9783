/*
 * Renders a home-screen widget showing the subscription time left, a TCP connect latency to the
 * VPN endpoint and a location label, and turns taps on the widget into a VPN start, a VPN stop or
 * a refresh. updateAll does its work in a coroutine on Dispatchers.IO: it looks up this provider's
 * widget ids, builds one WidgetState through buildState, re-arms or cancels the repeating refresh
 * alarm, and pushes the same content to every id. handleToggle reads and writes
 * Session.vpnConnected, then calls updateAll. Latency results are cached in SharedPreferences for
 * five minutes, so updates without a refresh can reuse a recent value without touching the
 * network. All text is resolved in Session.languageTag rather than the device locale.
 */
package pro.zenrobex.connectvpn.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.net.VpnService
import android.os.SystemClock
import android.widget.RemoteViews
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.SplashActivity
import pro.zenrobex.connectvpn.vpn.VpnController

object ConnectVpnWidgetUpdater {
    private const val PREFS = "connectvpn_widget"
    private const val KEY_LAST_PING_MS = "last_ping_ms"
    private const val KEY_LAST_PING_AT = "last_ping_at"
    /**
     * readCachedPing ignores any cached latency older than this (5 minutes = 300000 ms).
     */
    private const val PING_CACHE_TTL_MS = 5 * 60 * 1000L
    /**
     * Period of the repeating alarm (30 minutes = 1800000 ms) that fires the refresh broadcast
     * while connected. The first firing comes one interval after scheduling.
     */
    private const val PING_REFRESH_INTERVAL_MS = 30 * 60 * 1000L

    /**
     * Snapshot of everything buildRemoteViews needs, computed once per update so that every widget
     * instance gets identical content.
     */
    internal data class WidgetState(
        val toggleEnabled: Boolean,
        val connected: Boolean,
        val subscriptionText: String,
        val pingText: String,
        val locationText: String,
    )

    /**
     * Returns at once, because the work runs in a new IO coroutine that is not tied to any
     * lifecycle, so the network latency check never blocks the caller. refreshPing=true forces a
     * new measurement; false reuses the cache.
     */
    fun updateAll(context: Context, refreshPing: Boolean) {
        val app = context.applicationContext
        /**
         * Session is initialised on the calling thread before the coroutine starts, so buildState
         * finds it already set up.
         */
        Session.ensureInit(app)
        CoroutineScope(Dispatchers.IO).launch {
            val manager = AppWidgetManager.getInstance(app)
            val ids = manager.getAppWidgetIds(ComponentName(app, ConnectVpnWidgetProvider::class.java))
            // With no widgets placed, the alarm is cancelled (connected = false), so no refresh
            // broadcasts fire with nothing to update.
            if (ids.isEmpty()) {
                schedulePingRefresh(app, connected = false)
                return@launch
            }
            val state = buildState(app, refreshPing = refreshPing)
            // Scheduling follows the computed state: connected re-arms the 30-minute alarm and
            // disconnected cancels it.
            schedulePingRefresh(app, connected = state.connected)
            for (appWidgetId in ids) {
                manager.updateAppWidget(appWidgetId, buildRemoteViews(app, state))
            }
        }
    }

    /**
     * Has three outcomes. Without an active subscription, the flag is cleared and the widget
     * redrawn. When connected, the VPN is stopped. Otherwise the VPN is started, unless system
     * consent is still needed.
     */
    fun handleToggle(context: Context) {
        val app = context.applicationContext
        Session.ensureInit(app)
        if (!hasActiveSubscription()) {
            Session.vpnConnected = false
            updateAll(app, refreshPing = false)
            return
        }
        if (Session.vpnConnected) {
            VpnController.stop(app)
            Session.vpnConnected = false
            updateAll(app, refreshPing = true)
            return
        }
        // VpnService.prepare returns a consent Intent when this app is not yet the approved VPN
        // app, and null when it may start directly.
        val prepare = VpnService.prepare(app)
        if (prepare != null) {
            // The flag is needed because startActivity is called from an application context, not
            // from an activity.
            prepare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If the consent screen cannot be launched, the splash activity opens instead. In
            // either case the method returns without starting the VPN or redrawing the widget.
            runCatching { app.startActivity(prepare) }.onFailure {
                app.startActivity(Intent(app, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
            return
        }
        // Unlike the stop branch, this branch does not write Session.vpnConnected, so the redraw
        // reads the flag as it then stands.
        VpnController.start(app)
        updateAll(app, refreshPing = true)
    }

    /**
     * connected requires both a live subscription and the session flag. An expired subscription
     * therefore shows as disconnected and gets no latency check, even if the flag is still set.
     */
    internal fun buildState(context: Context, refreshPing: Boolean): WidgetState {
        val hasSubscription = hasActiveSubscription()
        val connected = hasSubscription && Session.vpnConnected
        val subscriptionText = formatSubscriptionText(context, hasSubscription, Session.subExpiryMs)
        val pingMs = resolvePingMs(context, connected, refreshPing)
        val pingText = formatPingText(context, connected, pingMs)
        val locationText = formatLocationText(context)

        // The stale flag is cleared only after the texts are built; by then they have already used
        // connected, which is false in this case.
        if (!hasSubscription && Session.vpnConnected) {
            Session.vpnConnected = false
        }

        return WidgetState(
            toggleEnabled = hasSubscription,
            connected = connected,
            subscriptionText = subscriptionText,
            pingText = pingText,
            locationText = locationText,
        )
    }

    internal fun buildRemoteViews(context: Context, state: WidgetState): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_connectvpn)
        views.setTextViewText(R.id.widget_subscription, state.subscriptionText)
        views.setTextViewText(R.id.widget_ping, state.pingText)
        views.setTextViewText(R.id.widget_location, state.locationText)

        // Three visual states are checked in order: disabled (no subscription), on, then off.
        val toggleBgRes = when {
            !state.toggleEnabled -> R.drawable.bg_widget_toggle_disabled
            state.connected -> R.drawable.bg_widget_toggle_on
            else -> R.drawable.bg_widget_toggle_off
        }
        val toggleIconRes = when {
            !state.toggleEnabled -> R.drawable.ic_widget_power_disabled
            state.connected -> R.drawable.ic_widget_pause_on
            else -> R.drawable.ic_widget_power_off
        }
        views.setImageViewResource(R.id.widget_toggle_bg, toggleBgRes)
        views.setImageViewResource(R.id.widget_toggle_icon, toggleIconRes)
        // Alpha is reset to fully opaque (255) on every update, so both images render opaque
        // whatever alpha they had before.
        views.setInt(R.id.widget_toggle_bg, "setAlpha", 255)
        views.setInt(R.id.widget_toggle_icon, "setAlpha", 255)

        // Tapping the background opens the app. The three text rows get their own refresh intent,
        // so taps on them refresh the widget instead.
        views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent(context))
        views.setOnClickPendingIntent(R.id.widget_subscription, refreshPendingIntent(context))
        views.setOnClickPendingIntent(R.id.widget_ping, refreshPendingIntent(context))
        views.setOnClickPendingIntent(R.id.widget_location, refreshPendingIntent(context))
        // A null intent leaves the toggle with no click action while there is no active
        // subscription.
        views.setOnClickPendingIntent(R.id.widget_toggle, if (state.toggleEnabled) togglePendingIntent(context) else null)
        return views
    }

    private fun hasActiveSubscription(): Boolean {
        if (!Session.isLoggedIn()) return false
        val expiry = Session.subExpiryMs
        // An expiry of zero means a lifetime subscription.
        if (expiry == 0L) return true
        // A logged-out session, or any non-zero expiry at or before now, counts as inactive.
        return expiry > System.currentTimeMillis()
    }

    /**
     * Builds "label value", where value is the no-subscription text, an infinity sign plus the
     * lifetime word when expiry is 0, or the remaining prefix plus formatRemainingTime.
     */
    private fun formatSubscriptionText(context: Context, active: Boolean, expiryMs: Long): String {
        val label = localizedString(context, R.string.widget_subscription_label)
        val value = when {
            !active -> localizedString(context, R.string.no_subscription)
            expiryMs == 0L -> "∞ ${localizedString(context, R.string.widget_lifetime_word)}"
            else -> "${localizedString(context, R.string.widget_remaining_prefix)} ${formatRemainingTime(context, expiryMs)}"
        }
        return "$label $value"
    }

    /**
     * Picks the largest whole unit: days and hours are rounded down and minutes rounded up. For
     * example, 49 hours left gives 2 days, 90 minutes gives 1 hour, and 30.5 minutes gives 31
     * minutes.
     */
    private fun formatRemainingTime(context: Context, expiryMs: Long): String {
        val remainingMs = expiryMs - System.currentTimeMillis()
        // Covers an expiry that passes between hasActiveSubscription and this call.
        if (remainingMs <= 0L) return localizedString(context, R.string.no_subscription)

        val dayMs = 24L * 60L * 60L * 1000L
        val hourMs = 60L * 60L * 1000L
        val minuteMs = 60L * 1000L

        return when {
            remainingMs >= dayMs -> {
                val days = (remainingMs / dayMs).toInt().coerceAtLeast(1)
                formatDurationUnit(
                    context,
                    days,
                    R.string.widget_day_one,
                    R.string.widget_day_few,
                    R.string.widget_day_many,
                )
            }
            remainingMs >= hourMs -> {
                val hours = (remainingMs / hourMs).toInt().coerceAtLeast(1)
                formatDurationUnit(
                    context,
                    hours,
                    R.string.widget_hour_one,
                    R.string.widget_hour_few,
                    R.string.widget_hour_many,
                )
            }
            else -> {
                // Rounding up keeps a remainder under one minute from showing as 0; for example,
                // 20 seconds left shows as 1.
                val minutes = ceil(remainingMs.toDouble() / minuteMs.toDouble()).toInt().coerceAtLeast(1)
                formatDurationUnit(
                    context,
                    minutes,
                    R.string.widget_minute_one,
                    R.string.widget_minute_few,
                    R.string.widget_minute_many,
                )
            }
        }
    }

    private fun formatDurationUnit(
        context: Context,
        value: Int,
        oneRes: Int,
        fewRes: Int,
        manyRes: Int,
    ): String {
        val one = localizedString(context, oneRes)
        val few = localizedString(context, fewRes)
        val many = localizedString(context, manyRes)
        // Falls back to "ru" if reading the tag throws.
        val lang = runCatching { Session.languageTag.lowercase(Locale.ROOT) }.getOrDefault("ru")
        val suffix = if (lang.startsWith("ru")) {
            // Russian plural forms: one / few / many.
            val mod10 = value % 10
            // For example: 21 gives mod10 1 and mod100 21, so "one"; 23 gives "few"; 12 and 111
            // (mod100 12 and 11) give "many".
            val mod100 = value % 100
            when {
                mod10 == 1 && mod100 != 11 -> one
                mod10 in 2..4 && (mod100 !in 12..14) -> few
                else -> many
            }
        } else {
            // Other languages use only two forms. value is at least 1 here because every caller
            // coerces it.
            if (value == 1) one else many
        }
        return "$value $suffix"
    }

    private fun formatPingText(context: Context, connected: Boolean, pingMs: Int?): String {
        val label = localizedString(context, R.string.widget_ping_label)
        val value = when {
            !connected -> localizedString(context, R.string.widget_not_connected)
            // Only the connected state shows a number; connected with no fresh or cached
            // measurement shows a dash.
            pingMs != null -> "${pingMs}ms"
            else -> "—"
        }
        return "$label $value"
    }

    private fun formatLocationText(context: Context): String {
        val label = localizedString(context, R.string.widget_location_label)
        val location = resolveLocationLabel()
        return "$label ${location.ifBlank { "—" }}"
    }

    /**
     * When disconnected, returns null without network or cache access. When refreshing, a failed
     * measurement falls back to a cached value that is under five minutes old.
     */
    private fun resolvePingMs(context: Context, connected: Boolean, refreshPing: Boolean): Int? {
        if (!connected) return null
        if (!refreshPing) {
            return readCachedPing(context)
        }
        val (host, port) = pingEndpoint()
        val measured = measureTcpPing(host, port)
        if (measured != null) {
            writeCachedPing(context, measured)
            return measured
        }
        return readCachedPing(context)
    }

    private fun pingEndpoint(): Pair<String, Int> {
        // The selected link wins over the default subscription link; if both are null or blank,
        // the fixed host below is used.
        val raw = (Session.selectedSubLink ?: Session.subLink).orEmpty().trim()
        if (raw.isNotEmpty()) {
            val uri = runCatching { Uri.parse(raw) }.getOrNull()
            val host = uri?.host?.trim().orEmpty()
            if (host.isNotEmpty()) {
                val fallbackPort = if ("http".equals(uri?.scheme, ignoreCase = true)) 80 else 443
                // Uri.getPort returns -1 when the URI has no port, and takeIf discards it.
                val port = uri?.port?.takeIf { it > 0 } ?: fallbackPort
                return host to port
            }
        }
        // Used when the link is empty, cannot be parsed, or has no host.
        return "endpoint.example" to 443
    }

    /**
     * Times a TCP handshake with a 1500 ms connect timeout rather than an ICMP ping. The
     * InetSocketAddress is built after start, so the DNS lookup counts in the time. Any failure
     * (DNS, refusal, timeout) gives null.
     */
    private fun measureTcpPing(host: String, port: Int): Int? {
        return runCatching {
            val start = SystemClock.elapsedRealtime()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 1500)
            }
            val elapsed = (SystemClock.elapsedRealtime() - start).toInt()
            // Coerced to at least 1, so a real measurement is never stored as 0, which
            // readCachedPing would treat as missing.
            elapsed.coerceAtLeast(1)
        }.getOrNull()
    }

    private fun readCachedPing(context: Context): Int? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val value = prefs.getInt(KEY_LAST_PING_MS, -1)
        // The default of -1, like any non-positive value, means there is no cached measurement.
        if (value <= 0) return null
        val ts = prefs.getLong(KEY_LAST_PING_AT, 0L)
        // For example, a value written 6 minutes ago exceeds the TTL and gives null.
        if (System.currentTimeMillis() - ts > PING_CACHE_TTL_MS) return null
        return value
    }

    private fun writeCachedPing(context: Context, value: Int) {
        // apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
        // once, so a later readCachedPing in this process sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_PING_MS, value)
            .putLong(KEY_LAST_PING_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Builds a context configured for Session.languageTag on every call, so the widget follows the
     * in-app language rather than the device locale. Any failure falls back to the context's
     * default resources.
     */
    private fun localizedString(context: Context, resId: Int): String {
        val languageTag = runCatching { Session.languageTag }.getOrDefault("ru")
        return runCatching {
            val config = Configuration(context.resources.configuration)
            config.setLocale(Locale.forLanguageTag(languageTag))
            context.createConfigurationContext(config).resources.getString(resId)
        }.getOrElse { context.getString(resId) }
    }

    /**
     * Uses the link that matches selectedSubLink, or the first link if none matches. Its label is
     * preferred, then the link's fragment, then its host.
     */
    private fun resolveLocationLabel(): String {
        val links = Session.subscriptionLinks()
        if (links.isEmpty()) return ""
        val selected = Session.selectedSubLink
        val current = links.firstOrNull { it.link == selected } ?: links.first()
        val explicitLabel = sanitizeLocationLabel(current.label)
        if (explicitLabel.isNotBlank()) return explicitLabel
        return deriveLocationLabel(current.link)
    }

    private fun deriveLocationLabel(link: String): String {
        val uri = runCatching { Uri.parse(link) }.getOrNull()
        // The part of the link after '#' is used as a name when present; otherwise the host is
        // returned.
        val fragment = Uri.decode(uri?.fragment?.trim().orEmpty())
        val normalized = sanitizeLocationLabel(fragment)
        if (normalized.isNotBlank()) return normalized
        return uri?.host?.trim().orEmpty()
    }

    private fun sanitizeLocationLabel(raw: String): String {
        if (raw.isBlank()) return ""
        val trimmed = raw.trim()
        // Strips a trailing "app_xxx" / "site_xxx" tag from the label.
        val withoutSiteSuffix = trimmed.replace(Regex("[\\s_-]+(?:app|site)_[a-z0-9]+$", RegexOption.IGNORE_CASE), "")
        // Then removes any dashes, underscores or spaces left at either end.
        return withoutSiteSuffix.trim('-', '_', ' ')
    }

    private fun togglePendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, ConnectVpnWidgetProvider::class.java).setAction(ConnectVpnWidgetProvider.ACTION_TOGGLE)
        // Each PendingIntent here uses its own request code (3001, 3002, 3003).
        // FLAG_UPDATE_CURRENT makes an existing matching intent take the new extras.
        return PendingIntent.getBroadcast(
            context,
            3001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The same PendingIntent serves widget taps and the repeating alarm, so the cancel in
     * schedulePingRefresh matches the alarm by component, action and request code 3002.
     */
    private fun refreshPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, ConnectVpnWidgetProvider::class.java).setAction(ConnectVpnWidgetProvider.ACTION_REFRESH)
        return PendingIntent.getBroadcast(
            context,
            3002,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun openAppPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context,
            3003,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    internal fun schedulePingRefresh(context: Context, connected: Boolean) {
        // Returns silently if the alarm service is unavailable.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = refreshPendingIntent(context)
        if (!connected) {
            alarmManager.cancel(pendingIntent)
            return
        }
        // An inexact repeat lets the system batch firings, and ELAPSED_REALTIME_WAKEUP counts time
        // since boot and wakes the device. Setting an alarm with an equal PendingIntent replaces
        // the earlier alarm rather than adding a second one.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + PING_REFRESH_INTERVAL_MS,
            PING_REFRESH_INTERVAL_MS,
            pendingIntent,
        )
    }
}
