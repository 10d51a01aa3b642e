/*
 * Runs BelnoZaService through AndroidHost as the app would: a channel call starts a service
 * Intent, deliver() hands it to the service, and the test reads stages from the event stream and
 * TUNs from ShadowVpnServiceBuilder. It covers start, reload with and without a config, failure
 * with and without the kill switch, missing consent and stop.
 */
package org.belnoza.belnoza_app

import android.content.pm.PackageInfo
import org.belnoza.belnoza_app.vpn.VpnState
import org.json.JSONObject
import org.belnoza.host.AndroidHost
import org.belnoza.host.ShadowVpnServiceBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BelnoZaServiceTest {
    private lateinit var host: AndroidHost
    /**
     * Holds each event reduced to its stage name, or to "error: message" when the snapshot carries
     * an error.
     */
    private val stages = ArrayList<Any?>()
    private val tuns = ShadowVpnServiceBuilder.established

    @Before
    fun setUp() {
        // VpnState and the recorded TUN list are shared between tests, so both are reset; a null
        // prepare result means consent is already given.
        VpnState.update(VpnState.Stage.DISCONNECTED)
        ShadowVpnService.setPrepareResult(null)
        tuns.clear()
        // Installed so that com.excluded can be disallowed while com.not.installed is skipped.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.excluded" })
        host = AndroidHost()
        host.events.onListen(null) { snapshot ->
            val s = snapshot as Map<*, *>
            stages += if (s["error"] != null) "error: ${s["error"]}" else s["stage"]
        }
        // Listening first emits the current snapshot, which is dropped here.
        stages.clear()
    }

    private fun tunConfig(mtu: Int, vararg address: String, routes: String = "") =
        """{"inbounds":[{"type":"mixed"},{"type":"tun","mtu":$mtu,"address":[${address.joinToString { "\"$it\"" }}]$routes}]}"""

    private fun send(method: String, config: String?, vararg args: Pair<String, Any?>) {
        host.call(method, mapOf("config" to config, *args))
        host.deliver()
    }

    @Test
    fun startRunsTheEngineOnTheConfigsTun() {
        send("start", tunConfig(1400, "172.19.0.1/30", "fdfe::1/126"),
            "excludedApps" to listOf("com.excluded", "com.not.installed"), "killSwitch" to false)
        assertEquals(listOf("connecting", "connected"), stages)
        val tun = tuns.single()
        assertEquals(1400, tun.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe::1/126"), tun.addresses)
        // The config gives no routes and one address is IPv6, so both default routes are expected.
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        // The TUN's own addresses are expected as its DNS servers, without their prefixes.
        assertEquals(listOf("172.19.0.1", "fdfe::1"), tun.dnsServers)
        assertEquals(listOf("com.excluded"), tun.disallowedApps)
        assertTrue(tun.descriptor.fileDescriptor.valid())
    }

    @Test
    fun reloadRestartsOnTheNewTun() {
        send("start", tunConfig(1400, "172.19.0.1/30"))
        stages.clear()
        send("reload", tunConfig(1500, "10.0.0.1/24", routes = ""","route_address":["10.1.0.0/16"]"""))
        assertEquals(listOf("reconnecting", "connected"), stages)
        assertEquals(listOf("10.1.0.0/16"), tuns.last().routes)
        assertEquals(1500, tuns.last().mtu)
        // The first TUN is closed once the reload has established the second.
        assertFalse(tuns.first().descriptor.fileDescriptor.valid())
        // Without a config, reload only replies.
        assertEquals(true, host.call("reload").value)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun aFailureKeepsTheTunOnlyWithTheKillSwitch() {
        send("start", tunConfig(1400, "172.19.0.1/30"))
        stages.clear()
        send("reload", "{nope", "killSwitch" to true)
        assertEquals("reconnecting", stages.first())
        // The expected text comes from parsing the same string with org.json, so the stage carries
        // that parser's message.
        assertEquals("error: " + runCatching { JSONObject("{nope") }.exceptionOrNull()!!.message, stages.last())
        // With the kill switch on, the first TUN stays open and the service keeps running.
        assertTrue(tuns.single().descriptor.fileDescriptor.valid())
        assertNotNull(host.runningService)

        send("reload", "[]", "killSwitch" to false)
        assertFalse(tuns.single().descriptor.fileDescriptor.valid())
        assertNull(host.runningService)
    }

    @Test
    fun withoutConsentTheTunIsAnError() {
        ShadowVpnService.setPrepareResult(android.content.Intent())
        send("start", tunConfig(1400, "172.19.0.1/30"))
        assertEquals(listOf("connecting", "error: VPN не разрешён"), stages)
        assertNull(host.runningService)
    }

    @Test
    fun stopDisconnectsAndStopsTheService() {
        send("start", tunConfig(1400, "172.19.0.1/30"))
        val service = host.runningService!!
        send("stop", null)
        assertEquals("disconnected", stages.last())
        assertFalse(tuns.single().descriptor.fileDescriptor.valid())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(host.runningService)
    }
}
