// Stand-in for the Android system around the app, under Robolectric: it starts MainActivity,
// delivers the service Intents that the app starts to one BelnoZaService, and answers the VPN
// consent dialog. The console (FlutterConsole) and the tests share it.
package org.belnoza.host

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.belnoza.belnoza_app.MainActivity
import org.belnoza.belnoza_app.vpn.BelnoZaService
import org.belnoza.belnoza_app.vpn.VpnBridge
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

class AndroidHost {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    val methods = messenger.getMessageHandler(VpnBridge.METHOD_CHANNEL) as MethodChannel.MethodCallHandler
    val events = messenger.getMessageHandler(VpnBridge.EVENT_CHANNEL) as EventChannel.StreamHandler
    private var service: ServiceController<BelnoZaService>? = null
    private var startId = 0
    private var consent: Intent? = null

    val runningService: BelnoZaService? get() = service?.get()

    /**
     * Hands each service Intent that the app started to the service, created on first use and
     * destroyed once it has stopped itself. Returns the activities that the app opened meanwhile.
     */
    fun deliver(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val controller = service
                ?: Robolectric.buildService(BelnoZaService::class.java, intent).create().also { service = it }
            // Intents reach onStartCommand only when deliver() runs, synchronously and in start
            // order, whereas Android delivers them by itself on the main thread.
            controller.get().onStartCommand(intent, 0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                // The service is destroyed right after it stops itself, whereas Android calls
                // onDestroy later on its own.
                controller.destroy()
                service = null
            }
        }
        while (true) consent = shadowOf(activity).nextStartedActivityForResult?.intent ?: break
        return generateSequence { app.nextStartedActivity }.toList()
    }

    /** Closes the open consent dialog; after allow, consent stays given. False with none open. */
    fun answerConsent(allow: Boolean): Boolean {
        val intent = consent ?: return false
        consent = null
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return true
    }
}
