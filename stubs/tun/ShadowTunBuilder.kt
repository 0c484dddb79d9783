/*
 * Stand-in for the OS tun device under Robolectric, which has no VPN stack: VpnService.Builder
 * parses addresses with Android-only calls and establish() has no device to open. This shadow
 * keeps the interface settings (addresses, routes, DNS servers, apps left out of the tunnel) and
 * hands out the read end of a pipe as the tun descriptor. README.md, "Stand-ins", names it;
 * robolectric.properties registers it.
 */
package stubs.tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private val disallowed = mutableSetOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    /** Like the platform, refuses a package that is not installed. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = Tunnel(addresses.toList(), routes.toList(), dnsServers.toList(), disallowed.toSet())
        return ParcelFileDescriptor.createPipe()[0]
    }

    /** What the service configured for a tunnel. */
    data class Tunnel(val addresses: List<String>, val routes: List<String>, val dnsServers: List<String>, val excludedApps: Set<String>)

    companion object {
        /** The most recently established tunnel. */
        @JvmStatic
        var established: Tunnel? = null
    }
}
