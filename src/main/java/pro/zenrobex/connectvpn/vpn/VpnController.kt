/*
 * Keeps the app-wide tunnel state in a flow that setState writes and state exposes read-only, and
 * sends connect or disconnect intents to ConnectVpnService. resolveVlessLink runs on the IO
 * dispatcher. It returns vless URIs as they are. For subscriptions it fetches the body over HTTP,
 * tries several Base64 flag sets through decodeSubscriptionPayload, and returns the first vless
 * line.
 */
package pro.zenrobex.connectvpn.vpn

import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Shared app-wide VPN state, plus helpers to start/stop the tunnel service. */
object VpnController {
    private val _state = MutableStateFlow(VpnState.DISCONNECTED)
    val state: StateFlow<VpnState> = _state

    fun setState(s: VpnState) {
        _state.value = s
    }

    fun start(context: Context) {
        val intent = Intent(context, ConnectVpnService::class.java)
            .setAction(ConnectVpnService.ACTION_CONNECT)
        // If the foreground start throws, a plain start is tried. A second failure is swallowed,
        // so the caller gets no signal.
        runCatching { ContextCompat.startForegroundService(context, intent) }
            .onFailure {
                // Fall back to a plain service start.
                runCatching { context.startService(intent) }
            }
    }

    fun stop(context: Context) {
        val intent = Intent(context, ConnectVpnService::class.java)
            .setAction(ConnectVpnService.ACTION_DISCONNECT)
        // Plain start first; foreground start only as a fallback.
        runCatching { context.startService(intent) }
            .onFailure { runCatching { ContextCompat.startForegroundService(context, intent) } }
    }

    /**
     * One client is shared by every resolve call, and connecting and reading each time out after
     * 15 seconds.
     */
    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

    /**
     * Turns a saved "link" into a single `vless://` URI string for the core.
     * - `vless://...` → unchanged
     * - `sub` type or http(s) URL → fetch, decode if base64, first `vless://` line
     * Returns null on failure.
     */
    suspend fun resolveVlessLink(link: String, linkType: String): String? = withContext(
        Dispatchers.IO,
    ) {
        if (link.isBlank()) return@withContext null
        if (link.startsWith("vless://")) return@withContext link

        // Beyond vless URIs, only the sub type or an http-prefixed link is fetched, so a bare
        // hostname of another type returns null.
        if (linkType != "sub" && !link.startsWith("http")) return@withContext null

        try {
            val req = Request.Builder().url(link).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // A missing body becomes an empty string, and the decoder then returns it
                // unchanged.
                val body = resp.body?.string().orEmpty().trim()
                val decoded = decodeSubscriptionPayload(body)
                decoded.lineSequence()
                    .map { it.trim() }
                    .firstOrNull { it.startsWith("vless://") }
            }
        } catch (e: Exception) {
            // Bad URLs, network errors and read failures all collapse to null.
            null
        }
    }

    private fun decodeSubscriptionPayload(raw: String): String {
        val flagSets = listOf(
            Base64.DEFAULT,
            Base64.NO_WRAP,
            Base64.URL_SAFE,
            Base64.URL_SAFE or Base64.NO_WRAP,
        )
        // The first flag set whose output is non-blank and contains "://" wins. If none does, the
        // raw text is returned, so plain-text subscriptions pass through.
        for (flags in flagSets) {
            val out = runCatching {
                String(Base64.decode(raw, flags), Charsets.UTF_8)
            }.getOrNull()
            if (!out.isNullOrBlank() && out.contains("://")) return out
        }
        return raw
    }
}
