/*
 * Runs the VPN as a foreground service driven by Intents. ACTION_START carries a JSON config, the
 * packages to exclude and a kill-switch flag, while ACTION_STOP or a revoke tears everything down.
 * start() replaces any running engine with one built on the config and a BoxPlatformInterface
 * bound to this service, and reports each stage to VpnState. The engine gets its TUN from
 * establishTun(), which reads excludedApps, so start() sets that list before creating the engine.
 */
package org.belnoza.belnoza_app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox

/**
 * VPN-сервис: запускает движок на конфиге из VpnBridge и держит TUN, который движок открывает
 * через [BoxPlatformInterface.openTun]. Каждое изменение статуса идёт в [VpnState].
 */
class BelnoZaService : VpnService() {

    private var box: BoxService? = null
    private var tun: ParcelFileDescriptor? = null
    private var excludedApps: List<String> = emptyList()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(
                intent.getStringExtra("config") ?: "",
                intent.getStringArrayListExtra("excludedApps") ?: emptyList(),
                intent.getBooleanExtra("killSwitch", false),
            )
            ACTION_STOP -> stop()
        }
        // A null Intent or an unknown action does nothing, and START_NOT_STICKY keeps the system
        // from recreating the service after its process is killed.
        return START_NOT_STICKY
    }

    override fun onRevoke() = stop()

    private fun start(config: String, excluded: List<String>, killSwitch: Boolean) {
        startForeground(NOTIFICATION_ID, notification())
        // An engine that is already running means this start is a reload.
        VpnState.update(if (box != null) VpnState.Stage.RECONNECTING else VpnState.Stage.CONNECTING)
        // Only the engine is closed here; the old TUN stays open until establishTun() replaces it,
        // or until the failure path or stop() closes it.
        closeBox()
        excludedApps = excluded
        // Declared outside the try so the catch can close an engine that was created but whose
        // start() threw.
        var service: BoxService? = null
        try {
            service = Libbox.newService(config, BoxPlatformInterface(this))
            service.start()
            box = service
            VpnState.update(VpnState.Stage.CONNECTED)
        } catch (e: Exception) {
            try { service?.close() } catch (_: Exception) {}
            VpnState.update(VpnState.Stage.ERROR, error = e.message ?: e.toString())
            // With the kill switch on, an established TUN stays up so traffic stays blocked
            // until stop.
            if (!killSwitch) {
                // The stage stays ERROR here, unlike stop(), which reports DISCONNECTED.
                closeTun()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    private fun stop() {
        closeBox()
        closeTun()
        VpnState.update(VpnState.Stage.DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Builds the TUN from what the engine asked for and returns its fd. Without explicit routes
     * the engine auto-routes, so everything goes through the TUN.
     */
    fun establishTun(mtu: Int, addresses: List<String>, dnsAddrs: List<String>, routes: List<String>): Int {
        val builder = Builder().setMtu(mtu)
        for (a in addresses) builder.addAddress(a.substringBefore('/'), a.substringAfter('/').toInt())
        for (d in dnsAddrs) builder.addDnsServer(d)
        if (routes.isEmpty()) {
            builder.addRoute("0.0.0.0", 0)
            if (addresses.any { ':' in it }) builder.addRoute("::", 0)
        } else {
            for (r in routes) builder.addRoute(r.substringBefore('/'), r.substringAfter('/').toInt())
        }
        // Packages that are not installed are left out, so the TUN still builds.
        for (pkg in excludedApps) {
            try {
                builder.addDisallowedApplication(pkg)
            } catch (_: PackageManager.NameNotFoundException) {
                // не установлено — пропускаем
            }
        }
        val pfd = builder.establish() ?: throw IllegalStateException("VPN не разрешён")
        // The old TUN is closed only after establish() succeeded; if establish() returns null or
        // throws, the previous TUN is left open.
        closeTun()
        tun = pfd
        return pfd.fd
    }

    private fun closeBox() {
        // Close errors are swallowed and the field is always cleared, so calling either method a
        // second time closes nothing.
        try { box?.close() } catch (_: Exception) {}
        box = null
    }

    private fun closeTun() {
        try { tun?.close() } catch (_: Exception) {}
        tun = null
    }

    private fun notification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("BelnoZa VPN")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "org.belnoza.belnoza_app.START"
        const val ACTION_STOP = "org.belnoza.belnoza_app.STOP"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
    }
}
