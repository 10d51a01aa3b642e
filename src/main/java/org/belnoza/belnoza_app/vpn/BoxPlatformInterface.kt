/*
 * Answers libbox's platform callbacks on Android, passing TUN setup to BelnoZaService.establishTun
 * and socket protection to service.protect. openTun flattens libbox's prefix and DNS iterators
 * into string lists before making that one call. The default-network monitor reports once from a
 * scan of existing networks, then from a ConnectivityManager request callback. That callback lives
 * in networkCallback, so startDefaultInterfaceMonitor must come before
 * closeDefaultInterfaceMonitor. getInterfaces copies java.net.NetworkInterface data into libbox
 * Iface objects, served through BoxInterfaceIterator and BoxStringIterator. Most system-call
 * failures are caught and become -1, null, empty results or a log line; several leftover members
 * are stubs or throw UnsupportedOperationException.
 */
package org.belnoza.belnoza_app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.system.OsConstants
import android.util.Log
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterface as Iface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * Presents the Android platform capabilities to libbox, backed by
 * [BelnoZaService] and the system ConnectivityManager.
 */
class BoxPlatformInterface(
    private val service: BelnoZaService,
) : PlatformInterface {

    /**
     * Set by startDefaultInterfaceMonitor, then unregistered and cleared by
     * closeDefaultInterfaceMonitor; null while no monitor is active.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Null if the service yields no ConnectivityManager; the monitor methods and notifyDefault
     * then return early, and findConnectionOwner reports -1.
     */
    private val connectivity =
        service.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    // region TUN

    override fun openTun(options: TunOptions): Int {
        val addresses = ArrayList<String>()
        collectPrefixes(options.inet4Address) { addresses += it }
        collectPrefixes(options.inet6Address) { addresses += it }

        // DNS server addresses are read best-effort; on failure the ones
        // collected so far are kept.
        val dnsAddrs = ArrayList<String>()
        try {
            val dnsServers = options.dnsServerAddress
            while (dnsServers != null && dnsServers.hasNext()) {
                val addr = dnsServers.next()!!
                // Empty entries are skipped, so an iterator that yields only blanks leaves
                // dnsAddrs empty.
                if (addr.isNotEmpty()) {
                    dnsAddrs += addr
                }
            }
        } catch (_: Throwable) {
        }

        // Explicit routes are only passed on when libbox doesn't auto-route.
        val routes = ArrayList<String>()
        // With autoRoute set, routes stays empty and establishTun receives an empty list.
        if (!options.autoRoute) {
            collectPrefixes(options.inet4RouteAddress) { routes += it }
            collectPrefixes(options.inet6RouteAddress) { routes += it }
        }

        // Whatever Int establishTun produces goes back to libbox unchanged.
        return service.establishTun(options.mtu, addresses, dnsAddrs, routes)
    }

    /**
     * Inlined, so the lambda appends straight into the caller's list; a null iterator adds
     * nothing.
     */
    private inline fun collectPrefixes(iterator: RoutePrefixIterator?, block: (String) -> Unit) {
        if (iterator != null) {
            while (iterator.hasNext()) {
                val prefix = iterator.next()
                block("${prefix.address()}/${prefix.prefix()}")
            }
        }
    }

    /**
     * A failed protect is only logged; no exception or error value reaches libbox.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!service.protect(fd)) {
            Log.w("SingBox", "protect($fd) failed")
        }
    }

    // endregion

    // region networks

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Without a ConnectivityManager no callback is registered and networkCallback keeps its
        // old value.
        val cm = connectivity ?: return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // Reports an already-present non-VPN internet network at once, so the listener has one
        // before the callback's first event; when several match, allNetworks order picks the
        // first.
        val existing = try {
            cm.allNetworks.firstOrNull { n ->
                cm.getNetworkCapabilities(n)
                    ?.let { cap ->
                        cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    } == true
            }
        } catch (_: Throwable) {
            // A failure while scanning only skips this first report; registration still goes
            // ahead.
            null
        }
        if (existing != null) notifyDefault(listener, existing)

        val cb = object : ConnectivityManager.NetworkCallback() {
            // Availability and link-property changes both re-read the link properties, so a new
            // interface name or new addresses are reported again.
            override fun onAvailable(network: Network) = notifyDefault(listener, network)
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) =
                notifyDefault(listener, network)
            override fun onLost(network: Network) {
                try {
                    // Loss is reported with an empty name and index -1, values notifyDefault
                    // itself never sends.
                    listener.updateDefaultInterface("", -1, false, false)
                } catch (_: Throwable) {}
            }
        }
        // Stored before registering, so closing still tries to unregister if registration threw.
        // Only the most recent callback is kept. As a request (not a listen), the callback hears
        // only of the one network that the system picks for it: the default non-VPN network.
        networkCallback = cb
        try {
            // If requestNetwork throws, the error is swallowed and only the first report from the
            // scan, if any, is ever sent.
            cm.requestNetwork(request, cb)
        } catch (_: Throwable) {}
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val cm = connectivity ?: return
        // Unregister errors are ignored and the field is cleared either way, so a second close
        // does nothing.
        networkCallback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (_: Throwable) {}
        }
        networkCallback = null
    }

    /**
     * Reads the link properties at call time; a null network, missing link properties or a missing
     * interface name sends nothing.
     */
    private fun notifyDefault(listener: InterfaceUpdateListener, network: Network?) {
        try {
            val cm = connectivity ?: return
            if (network == null) return
            val lp = cm.getLinkProperties(network) ?: return
            val name = lp.interfaceName ?: return
            // -1 when java.net knows no interface by that name.
            val index = NetworkInterface.getByName(name)?.index ?: -1
            // Reported as expensive when the network is known to be metered.
            val expensive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                cm.getNetworkCapabilities(network)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
            // The final flag is always false here.
            listener.updateDefaultInterface(name, index, expensive, false)
        } catch (t: Throwable) {
            // Any exception, including one thrown by the listener, is logged and not rethrown.
            Log.w("SingBox", "notifyDefault failed: ${t.message}")
        }
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): ConnectionOwner {
        // The lookup needs API 29 (Q) and both addresses to be non-empty; otherwise, or on any
        // exception such as an unresolvable address, uid is -1.
        val uid = try {
            val cm = connectivity
            if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !sourceAddress.isNullOrEmpty() && !destinationAddress.isNullOrEmpty()
            ) {
                cm.getConnectionOwnerUid(
                    ipProtocol,
                    InetSocketAddress(InetAddress.getByName(sourceAddress), sourcePort),
                    InetSocketAddress(InetAddress.getByName(destinationAddress), destinationPort),
                )
            } else {
                -1
            }
        } catch (_: Throwable) {
            -1
        }
        // Only userId is set; the other ConnectionOwner fields keep their defaults.
        return ConnectionOwner().apply { userId = uid }
    }

    // endregion

    // region interfaces

    override fun getInterfaces(): NetworkInterfaceIterator {
        // If enumeration throws partway, the interfaces gathered so far are still returned.
        val result = ArrayList<Iface>()
        try {
            // A null enumeration yields an empty iterator.
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return BoxInterfaceIterator(result)
            for (nif in Collections.list(ifaces)) {
                val boxIf = Iface().apply {
                    name = nif.name
                    // If reading the index or MTU fails, -1 or 0 is used and the interface is
                    // still kept.
                    index = try { nif.index } catch (_: Throwable) { -1 }
                    mtu = try { nif.mtu } catch (_: Throwable) { 0 }
                    val addrs = ArrayList<String>()
                    for (ia in nif.interfaceAddresses) {
                        val a = ia.address ?: continue
                        val host = a.hostAddress ?: continue
                        // Drops the IPv6 scope suffix: "fe80::1%wlan0" with prefix 64 becomes
                        // "fe80::1/64".
                        addrs += "${host.substringBefore('%')}/${ia.networkPrefixLength}"
                    }
                    addresses = BoxStringIterator(addrs)
                    // Flags are OR-ed OsConstants bits; an up loopback interface gets IFF_UP or
                    // IFF_LOOPBACK. If a query throws partway, the bits set so far are kept.
                    var f = 0
                    try {
                        f = if (nif.isUp) OsConstants.IFF_UP else 0
                        if (nif.isLoopback) f = f or OsConstants.IFF_LOOPBACK
                        if (nif.isPointToPoint) f = f or OsConstants.IFF_POINTOPOINT
                        if (nif.supportsMulticast()) f = f or OsConstants.IFF_MULTICAST
                    } catch (_: Throwable) {}
                    flags = f
                }
                result += boxIf
            }
        } catch (t: Throwable) {
            Log.w("SingBox", "getInterfaces failed: ${t.message}")
        }
        return BoxInterfaceIterator(result)
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun useProcFS(): Boolean = false

    // endregion

    // region misc

    override fun usePlatformBridge(): Boolean = false
    /**
     * Shell and bridge support are off; lookupUser, createBridge and openShellSession throw
     * UnsupportedOperationException instead of returning a value.
     */
    override fun usePlatformShell(): Boolean = false

    override fun lookupUser(name: String?): PlatformUser {
        throw UnsupportedOperationException("shell users not supported on Android")
    }

    /**
     * Empty strings here, from readSystemSSHHostKey and from lookupSFTPServer; no value is
     * computed.
     */
    override fun tailscaleHostname(): String = ""

    override fun readSystemSSHHostKey(): String = ""

    override fun createBridge(options: BridgeOptions?): BridgeSession {
        throw UnsupportedOperationException("bridge not supported on Android")
    }

    override fun openShellSession(
        user: PlatformUser?,
        shell: String?,
        args: StringIterator?,
        dir: String?,
        rows: Int,
        cols: Int,
    ): ShellSession {
        throw UnsupportedOperationException("shell not supported on Android")
    }

    override fun lookupSFTPServer(): String = ""
    /**
     * No local DNS transport is supplied, and readWIFIState likewise returns null.
     */
    override fun localDNSTransport(): LocalDNSTransport? = null
    /**
     * Cache clearing, neighbor monitoring, interface registration and notifications are accepted
     * and ignored, with no state kept.
     */
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null
    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {}

    override fun registerMyInterface(name: String?) {}

    override fun cancelNotification(identifier: String?, id: Int) {
        // no-op
    }

    override fun sendNotification(notification: Notification?) {}

    override fun checkPlatformShell() {
        // no-op
    }

    /**
     * Both are fixed at false, whatever the service's configuration.
     */
    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false

    // endregion
}
