/*
 * buildConfig parses the link into a JSON configuration with one tun inbound on the given
 * descriptor and two outbounds. start stops any running core before starting a new one with that
 * configuration. stop is passed straight through to the engine.
 */
package pro.zenrobex.connectvpn.vpn

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import stubs.engine.CoreEngine

/** Turns a `vless://` link into the core's configuration and runs the core on the tun descriptor. */
object XrayCore {

    /** False when the core is not part of this build (its classes or native library are missing). */
    fun isAvailable(): Boolean = runCatching { CoreEngine.version().isNotBlank() }.getOrDefault(false)

    /**
     * Any exception, including a require failure for a bad link, becomes false. By then the
     * previous core has already been stopped. The value that CoreEngine.start returns is ignored.
     */
    fun start(vlessLink: String, fd: Int): Boolean = runCatching {
        CoreEngine.stop()
        CoreEngine.start(buildConfig(vlessLink, fd).toString(), fd)
    }.isSuccess

    fun stop() = CoreEngine.stop()

    internal fun buildConfig(vlessLink: String, fd: Int): JSONObject {
        val uri = Uri.parse(vlessLink)
        require(uri.scheme.equals("vless", ignoreCase = true)) { "not a vless link" }
        // The part before "@" becomes the user id, and it must not be blank.
        val id = requireNotNull(uri.userInfo?.takeIf { it.isNotBlank() }) { "no user id" }
        val host = requireNotNull(uri.host?.takeIf { it.isNotBlank() }) { "no host" }
        // A missing parameter reads as "", so ifBlank can supply the defaults below.
        fun query(name: String) = uri.getQueryParameter(name).orEmpty()
        val network = query("type").ifBlank { "tcp" }
        val security = query("security").ifBlank { "none" }

        val stream = JSONObject().put("network", network).put("security", security)
        // With tls, an absent sni falls back to the host. With reality, it stays empty. Any other
        // value, such as "none", adds no settings block.
        when (security) {
            "tls" -> stream.put(
                "tlsSettings",
                JSONObject().put("serverName", query("sni").ifBlank { host }).put("fingerprint", query("fp")),
            )
            "reality" -> stream.put(
                "realitySettings",
                JSONObject().put("serverName", query("sni")).put("fingerprint", query("fp"))
                    .put("publicKey", query("pbk")).put("shortId", query("sid")),
            )
        }
        // ws defaults its path to "/". Networks other than ws and grpc, such as the default tcp,
        // get no extra block.
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", query("path").ifBlank { "/" }).put("host", query("host")))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", query("serviceName")))
        }
        val user = JSONObject().put("id", id).put("encryption", query("encryption").ifBlank { "none" })
            .put("flow", query("flow"))
        val server = JSONObject().put("address", host).put("port", if (uri.port > 0) uri.port else 443)
            .put("users", JSONArray().put(user))
        val proxy = JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
        // The proxy is listed first among the outbounds and direct second. The tun MTU is fixed at
        // 1500.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(JSONObject().put("tag", "tun").put("protocol", "tun")
                .put("settings", JSONObject().put("fd", fd).put("mtu", 1500))))
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
    }
}
