// Stand-in for the TUN device, which Android under Robolectric has no host for: a shadow of
// VpnService.Builder that keeps what the app set and makes establish() return a real, open
// descriptor (of a temporary file), or null while the app has no VPN consent, as on a phone.
package org.belnoza.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * Records each builder call on the shadow and returns the real builder, so calls chain as they do
 * on Android. setMtu, addAddress, addRoute and addDnsServer skip the argument checks that Android
 * makes; Android throws IllegalArgumentException for an MTU that is not positive or for a
 * malformed address.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder
    private var mtu = 0
    private val addresses = ArrayList<String>()
    private val routes = ArrayList<String>()
    private val dnsServers = ArrayList<String>()
    private val disallowedApps = ArrayList<String>()

    /** What one established TUN got from the app. */
    data class Tun(
        val mtu: Int,
        val addresses: List<String>,
        val routes: List<String>,
        val dnsServers: List<String>,
        val disallowedApps: List<String>,
        val descriptor: ParcelFileDescriptor,
    ) {
        override fun toString() = "mtu=$mtu addresses=$addresses routes=$routes " +
            "dns=$dnsServers disallowed=$disallowedApps fd=${descriptor.fd}"
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        this.mtu = mtu
        return realBuilder
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return realBuilder
    }

    /** Throws NameNotFoundException for a package that is not installed, as Android does. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        disallowedApps += packageName
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        established += Tun(mtu, addresses.toList(), routes.toList(), dnsServers.toList(),
            disallowedApps.toList(), descriptor)
        return descriptor
    }

    companion object {
        /** Every TUN established, oldest first. */
        @JvmStatic
        val established = ArrayList<Tun>()
    }
}
