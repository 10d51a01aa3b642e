/*
 * Calls BoxPlatformInterface directly on a BelnoZaService created under Robolectric, with libbox's
 * TunOptions and iterators written by hand. It checks how TUN options become an established TUN,
 * how the default-interface monitor follows ConnectivityManager, how this machine's interfaces are
 * listed, and which optional platform features are off or throw.
 */
package org.belnoza.belnoza_app

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import org.belnoza.belnoza_app.vpn.BelnoZaService
import org.belnoza.belnoza_app.vpn.BoxPlatformInterface
import org.belnoza.host.ShadowVpnServiceBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BoxPlatformInterfaceTest {
    private lateinit var service: BelnoZaService
    private lateinit var platform: BoxPlatformInterface

    @Before
    fun setUp() {
        ShadowVpnService.setPrepareResult(null)
        ShadowVpnServiceBuilder.established.clear()
        // The service is only created, never started, so no engine runs and excludedApps is empty.
        service = Robolectric.buildService(BelnoZaService::class.java).create().get()
        platform = BoxPlatformInterface(service)
    }

    /**
     * Turns "address/prefix" strings into RoutePrefix values behind a single-pass iterator.
     */
    private fun prefixes(vararg p: String): RoutePrefixIterator {
        val it = p.map { RoutePrefix(it.substringBefore('/'), it.substringAfter('/').toInt()) }.iterator()
        return object : RoutePrefixIterator {
            override fun hasNext() = it.hasNext()
            override fun next() = it.next()
        }
    }

    /**
     * MTU, addresses and route lists are fixed; only autoRoute and the DNS entries vary, and dns
     * accepts null entries.
     */
    private fun options(autoRoute: Boolean, vararg dns: String?) = object : TunOptions {
        override fun getMTU() = 1280
        override fun getInet4Address() = prefixes("10.0.0.2/30")
        override fun getInet6Address() = prefixes("fd00::2/126")
        override fun getDNSServerAddress() = object : StringIterator {
            val it = dns.iterator()
            override fun hasNext() = it.hasNext()
            override fun next() = it.next()
        }
        override fun getAutoRoute() = autoRoute
        override fun getInet4RouteAddress() = prefixes("10.1.0.0/16")
        override fun getInet6RouteAddress() = prefixes("fd01::/64")
    }

    @Test
    fun openTunPassesTheEnginesTun() {
        val fd = platform.openTun(options(false, "1.1.1.1", "", "8.8.8.8", null, "9.9.9.9"))
        val tun = ShadowVpnServiceBuilder.established.single()
        assertEquals(tun.descriptor.fd, fd)
        assertEquals(1280, tun.mtu)
        assertEquals(listOf("10.0.0.2/30", "fd00::2/126"), tun.addresses)
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), tun.dnsServers)
        // With autoRoute off, the engine's own route lists are used as they are.
        assertEquals(listOf("10.1.0.0/16", "fd01::/64"), tun.routes)

        platform.openTun(options(true))
        // With autoRoute on, the given route lists are ignored and both default routes are set.
        assertEquals(listOf("0.0.0.0/0", "::/0"), ShadowVpnServiceBuilder.established.last().routes)
    }

    @Test
    fun defaultInterfaceMonitorReportsChangesUntilClosed() {
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val shadowCm = shadowOf(cm)
        // Network 7 becomes the only network, with internet and not a VPN, on interface lo, so the
        // monitor has one candidate.
        shadowCm.clearAllNetworks()
        val network = ShadowNetwork.newInstance(7)
        shadowCm.addNetwork(network, null)
        shadowCm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        })
        shadowCm.setLinkProperties(network, LinkProperties().apply { interfaceName = "lo" })
        val reports = ArrayList<String>()
        // Records name, index and expensive; the last argument is ignored.
        val listener = InterfaceUpdateListener { name, index, expensive, _ -> reports += "$name $index $expensive" }

        platform.startDefaultInterfaceMonitor(listener)
        // The index comes from the JVM's own interface table, so the expectation matches whatever
        // machine runs the test.
        val index = java.net.NetworkInterface.getByName("lo").index
        // Starting the monitor reports the current default network at once, before any callback
        // fires.
        assertEquals(listOf("lo $index true"), reports)
        val callback = shadowCm.networkCallbacks.single()
        callback.onLost(network)
        // Losing the network reports an empty name, index -1 and not expensive.
        assertEquals(" -1 false", reports.last())
        platform.closeDefaultInterfaceMonitor(listener)
        // Closing must unregister the one callback that starting registered.
        assertTrue(shadowCm.networkCallbacks.isEmpty())
    }

    @Test
    fun getInterfacesReadsThisMachinesInterfaces() {
        val all = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
        val it = platform.interfaces
        while (it.hasNext()) all += it.next()
        val lo = all.single { it.name == "lo" }
        assertEquals(9, lo.flags)
        assertEquals(java.net.NetworkInterface.getByName("lo").mtu, lo.mtu)
        val addresses = ArrayList<String>()
        while (lo.addresses.hasNext()) addresses += lo.addresses.next()
        assertTrue(addresses.contains("127.0.0.1/8"))
        assertFalse(addresses.any { '%' in it })
    }

    @Test
    fun capabilitiesAndUnsupportedCalls() {
        // For these arguments, the connection owner is reported with userId -1.
        assertEquals(-1, platform.findConnectionOwner(6, null, 1, "10.0.0.1", 2).userId)
        assertTrue(platform.usePlatformAutoDetectInterfaceControl())
        // protect() fails here (no system VPN service); the failure is only logged.
        platform.autoDetectInterfaceControl(5)
        assertEquals("protect(5) failed", ShadowLog.getLogsForTag("SingBox").single().msg)
        // procfs, bridge and shell support all report off, and the matching calls below throw
        // UnsupportedOperationException.
        assertFalse(platform.useProcFS() || platform.usePlatformBridge() || platform.usePlatformShell())
        assertThrows(UnsupportedOperationException::class.java) { platform.lookupUser("root") }
        assertThrows(UnsupportedOperationException::class.java) { platform.createBridge(null) }
        assertThrows(UnsupportedOperationException::class.java) {
            platform.openShellSession(null, "sh", null, "/", 24, 80)
        }
    }
}
