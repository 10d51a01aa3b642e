/*
 * Tests VpnBridge through AndroidHost as the Flutter side would, reading answers from Reply and
 * opened activities from deliver(). It covers VPN consent and its dialog, start without a config,
 * the status snapshot and event stream, two threads updating VpnState at once, the installed-apps
 * list and opening VPN settings.
 */
package org.belnoza.belnoza_app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import org.belnoza.belnoza_app.vpn.VpnBridge
import org.belnoza.belnoza_app.vpn.VpnState
import org.belnoza.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class VpnBridgeTest {
    private lateinit var host: AndroidHost

    @Before
    fun setUp() {
        // VpnState is shared between tests, so every field is reset before each one.
        VpnState.update(VpnState.Stage.DISCONNECTED, node = null, location = null, up = 0, down = 0)
        host = AndroidHost()
    }

    @Test
    fun startRegistersBothChannels() {
        assertTrue(host.methods is VpnBridge)
        assertTrue(host.events is VpnBridge)
    }

    @Test
    fun prepareWithConsentRepliesTrue() {
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, host.call("prepare").value)
        // With consent already given, prepare answers at once and opens no activity.
        assertTrue(host.deliver().isEmpty())
    }

    @Test
    fun prepareRepliesWhenTheDialogCloses() {
        val allowed = host.call("prepare")
        // Without consent, prepare opens one activity, which is kept as the open consent dialog,
        // and answers nothing until that dialog closes.
        assertEquals(1, host.deliver().size)
        assertEquals(0, allowed.count)
        // A result for another request goes to the default handling and answers nothing.
        shadowOf(host.activity).callOnActivityResult(1, Activity.RESULT_OK, null)
        assertEquals(0, allowed.count)
        // Denying answers false; allowing, below, answers true exactly once.
        assertTrue(host.answerConsent(false))
        assertEquals(false, allowed.value)

        val again = host.call("prepare")
        host.deliver()
        host.answerConsent(true)
        assertEquals(true, again.value)
        assertEquals(1, again.count)
    }

    @Test
    fun startWithoutConfigIsAnError() {
        // A missing or empty config answers no_config and starts no service.
        assertEquals("no_config", host.call("start").error)
        assertEquals("no_config", host.call("start", mapOf("config" to "")).error)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun statusRepliesTheSnapshot() {
        VpnState.update(VpnState.Stage.ERROR, node = "n1", error = "boom", up = 5)
        // The snapshot holds every key, with the missing location as null and with up and down as
        // Long values.
        assertEquals(
            mapOf("stage" to "error", "node" to "n1", "location" to null, "error" to "boom", "up" to 5L, "down" to 0L),
            host.call("status").value)
    }

    @Test
    fun streamGivesTheSnapshotThenUpdatesUntilCancelled() {
        val seen = ArrayList<Any?>()
        host.events.onListen(null) { seen += (it as Map<*, *>)["stage"] }
        VpnState.update(VpnState.Stage.CONNECTING)
        host.events.onCancel(null)
        VpnState.update(VpnState.Stage.CONNECTED)
        // Listening gives the current snapshot first; after onCancel no update arrives.
        assertEquals(listOf("disconnected", "connecting"), seen)
    }

    @Test
    fun streamEndsWithTheLastUpdateWhenThreadsUpdateAtOnce() {
        VpnState.update(VpnState.Stage.CONNECTED)
        // counter changes only traffic, so its snapshot still reads connected, and the stream must
        // not end with it.
        val counter = Thread { VpnState.update(up = 1) }
        val inListener = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Holds only the counter thread inside its notification until it is released.
        val slow: (Map<String, Any?>) -> Unit = {
            if (Thread.currentThread() == counter) { inListener.countDown(); release.await() }
        }
        VpnState.addListener(slow)
        val seen = ArrayList<Any?>()
        host.events.onListen(null) { seen += (it as Map<*, *>)["stage"] }
        counter.start()
        inListener.await()
        val failure = Thread { VpnState.update(VpnState.Stage.ERROR, error = "boom") }.apply { start() }
        // Spins until failure is waiting for a monitor or has finished, so its update was
        // attempted while counter is still held.
        while (failure.state != Thread.State.BLOCKED && failure.state != Thread.State.TERMINATED) Thread.sleep(1)
        release.countDown()
        counter.join()
        failure.join()
        VpnState.removeListener(slow)
        // Runs what was posted to the main looper, so queued events reach seen before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("error", seen.last())
        // Both the stream's last event and VpnState itself must end on the error.
        assertEquals(VpnState.Stage.ERROR, VpnState.stage)
    }

    @Test
    fun installedAppsListsLauncherAppsWithInternet() {
        install("com.b", "beta", launchers = 2)
        install("com.a", "Alpha", system = true)
        install("com.g", "Gamma")
        install("com.offline", "Offline", internet = false)
        install("com.hidden", "Hidden", launchers = 0)
        // The list is sorted by label without regard to case; plain String order would put "beta"
        // after "Gamma", since 'G' sorts before 'b'. com.b appears once despite its two launchers,
        // and apps without INTERNET or without a launcher are left out.
        assertEquals(
            listOf(
                mapOf("package" to "com.a", "label" to "Alpha", "system" to true),
                mapOf("package" to "com.b", "label" to "beta", "system" to false),
                mapOf("package" to "com.g", "label" to "Gamma", "system" to false),
            ),
            host.call("installedApps").value)
    }

    @Test
    fun openVpnSettingsOpensTheSettings() {
        assertEquals(true, host.call("openVpnSettings").value)
        // Replies true and opens the system VPN settings screen as an activity.
        assertEquals("android.settings.VPN_SETTINGS", host.deliver().single().action)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertTrue(host.call("nope").notImplemented)
    }

    /**
     * Installs pkg with INTERNET requested and granted when internet is set, and adds launchers
     * activities, each with a MAIN/LAUNCHER filter.
     */
    private fun install(pkg: String, label: String, launchers: Int = 1, internet: Boolean = true, system: Boolean = false) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
            if (internet) {
                requestedPermissions = arrayOf(Manifest.permission.INTERNET)
                requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            }
        })
        repeat(launchers) {
            val component = ComponentName(pkg, "$pkg.Main$it")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
}
