/*
 * Stand-in for the VPN core engine (Xray-core, shipped to Android as libv2ray), which this build
 * cannot bundle. It is not the engine: it checks the configuration that XrayCore hands it and keeps
 * it as the running state, but moves no packets. README.md, "Stand-ins", names it.
 */
package stubs.engine

import org.json.JSONObject

object CoreEngine {
    /** The configuration of the running core, or null while stopped. */
    @Volatile
    var running: JSONObject? = null
        private set

    fun version(): String = "stand-in"

    /** Starts the core on the tun descriptor; throws when the configuration has no proxy to use. */
    fun start(config: String, tunFd: Int) {
        require(tunFd >= 0) { "no tun descriptor" }
        val parsed = JSONObject(config)
        val outbound = parsed.getJSONArray("outbounds").getJSONObject(0)
        val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        require(server.getString("address").isNotBlank() && server.getInt("port") in 1..65535)
        running = parsed
    }

    fun stop() {
        running = null
    }
}
