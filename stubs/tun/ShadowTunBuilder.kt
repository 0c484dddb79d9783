/*
 * Stand-in for the OS tun device under Robolectric, which has no VPN stack: VpnService.Builder
 * parses addresses with Android-only calls and establish() has no device to open. This shadow
 * accepts the interface settings, keeps the apps left out of the tunnel and hands out the read end
 * of a pipe as the tun descriptor. README.md, "Stand-ins", names it; robolectric.properties
 * registers it.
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
    private val disallowed = mutableSetOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    /** Like the platform, refuses a package that is not installed. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        excludedApps = disallowed.toSet()
        return ParcelFileDescriptor.createPipe()[0]
    }

    companion object {
        /** The apps left out of the most recently established tunnel. */
        @JvmStatic
        var excludedApps: Set<String> = emptySet()
    }
}
