/*
 * Connects the Flutter side to the native VPN: one channel takes calls that ask for VPN consent,
 * start, reload or stop the tunnel service, read the state or list apps, and a second channel
 * streams state snapshots. Start, reload and stop become intents for BelnoZaService that carry the
 * config, the excluded packages and the kill-switch flag. Consent may need a system dialog, so
 * prepare holds its result until the hosting activity passes the outcome to handleActivityResult.
 * Status events come from a VpnState listener that is added when Flutter starts listening and
 * removed when it cancels.
 */
package org.belnoza.belnoza_app.vpn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import java.util.HashSet

/**
 * Единый канал Flutter ↔ нативный VPN: MethodChannel "org.belnoza/vpn"
 * и EventChannel "org.belnoza/vpn_status".
 */
class VpnBridge(
    private val activity: Activity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * The application context starts services and the settings screen, while the activity is kept
     * for startActivityForResult and runOnUiThread.
     */
    private val context: Context = activity.applicationContext
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the Flutter reply while the system consent dialog is open, and is cleared once
     * handleActivityResult answers it.
     */
    private var pendingPrepareResult: MethodChannel.Result? = null
    /**
     * Kept so that onCancel can remove the same lambda instance that was added to VpnState's set.
     */
    private var listener: ((Map<String, Any?>) -> Unit)? = null

    init {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler(this)
        EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "prepare" -> prepare(result)
            "start" -> {
                val config = call.argument<String>("config")
                // An empty string is rejected the same way as a missing one, and no service intent
                // is sent.
                if (config.isNullOrEmpty()) {
                    result.error("no_config", "Конфиг не передан", null)
                } else {
                    startVpn(config, excludedArg(call), killSwitchArg(call))
                    result.success(true)
                }
            }
            "reload" -> {
                // Перезапуск с новыми параметрами только при переданном конфиге;
                // без конфига вызов просто подтверждается.
                val config = call.argument<String>("config")
                if (!config.isNullOrEmpty()) {
                    startVpn(config, excludedArg(call), killSwitchArg(call))
                }
                // Reload always reports true, whether or not a restart was sent.
                result.success(true)
            }
            "stop" -> {
                stopVpn()
                result.success(true)
            }
            "status" -> result.success(VpnState.snapshot())
            "installedApps" -> result.success(installedApps())
            "openVpnSettings" -> {
                // Открытие настроек не должно валить приложение, поэтому всё спрятано за try.
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required because the launch comes from the
                    // application context rather than from an activity.
                    context.startActivity(
                        Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (t: Throwable) {
                    // открыть не вышло — молча
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Приложения с иконкой в лаунчере и разрешением на интернет, кроме самого себя.
     * Системные помечаются флагом "system". Список отсортирован по названию.
     */
    private fun installedApps(): List<Map<String, Any>> {
        val pm = context.packageManager
        val out = ArrayList<Map<String, Any>>()
        try {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // A package with several launcher activities appears several times in the query, and
            // this set keeps only its first entry.
            val seen = HashSet<String>()
            for (ri in pm.queryIntentActivities(launch, 0)) {
                // Entries without activity or application info are skipped.
                val ai = ri.activityInfo?.applicationInfo ?: continue
                val pkg = ai.packageName
                if (pkg == context.packageName) continue
                if (!seen.add(pkg)) continue
                if (pm.checkPermission(Manifest.permission.INTERNET, pkg)
                    != PackageManager.PERMISSION_GRANTED) continue
                // The system flag comes only from the FLAG_SYSTEM bit, so updated system apps are
                // still marked as system.
                val system = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                out.add(mapOf(
                    "package" to pkg,
                    "label" to pm.getApplicationLabel(ai).toString(),
                    "system" to system,
                ))
            }
        } catch (_: Throwable) {
            // частичный список лучше, чем упавший вызов
        }
        // Sorting by the lowercased label puts "bank" before "Camera", whereas a plain sort would
        // put "Camera" first.
        out.sortBy { (it["label"] as? String)?.lowercase() }
        return out
    }

    private fun excludedArg(call: MethodCall): List<String> =
        call.argument<List<String>>("excludedApps") ?: emptyList()

    /** Флаг kill-switch из аргументов; по умолчанию выключен. */
    private fun killSwitchArg(call: MethodCall): Boolean =
        call.argument<Boolean>("killSwitch") ?: false

    private fun prepare(result: MethodChannel.Result) {
        // prepare returns null when consent is already granted, and otherwise returns the intent
        // for the system dialog.
        val intent = VpnService.prepare(context)
        if (intent == null) {
            // Разрешение уже выдано.
            result.success(true)
        } else {
            pendingPrepareResult = result
            // The reply to Flutter is deferred until handleActivityResult receives this request
            // code.
            activity.startActivityForResult(intent, VPN_REQUEST_CODE)
        }
    }

    /** Отдаёт результат системного диалога обратно во Flutter. Возвращает, обработан ли. */
    fun handleActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != VPN_REQUEST_CODE) return false
        // Flutter gets true only for RESULT_OK, so cancelling the dialog gives false; the code is
        // reported as handled even when no reply is pending.
        pendingPrepareResult?.success(resultCode == Activity.RESULT_OK)
        pendingPrepareResult = null
        return true
    }

    private fun startVpn(config: String, excluded: List<String> = emptyList(), killSwitch: Boolean = false) {
        val intent = Intent(context, BelnoZaService::class.java).apply {
            action = BelnoZaService.ACTION_START
            putExtra("config", config)
            // The list is copied into an ArrayList because putStringArrayListExtra accepts only
            // that type.
            putStringArrayListExtra("excludedApps", ArrayList(excluded))
            putExtra("killSwitch", killSwitch)
        }
        // From API 26 onward, a service started in the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun stopVpn() {
        val intent = Intent(context, BelnoZaService::class.java).apply {
            action = BelnoZaService.ACTION_STOP
        }
        // Stopping is a plain start of the same service with the stop action, leaving the service
        // to shut itself down.
        context.startService(intent)
    }

    // События отправляются во Flutter на UI-потоке.
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        // Listeners run on whichever thread calls VpnState.update, so each event is posted to the
        // UI thread; eventSink is read at post time, so an event posted after onCancel is dropped.
        val l: (Map<String, Any?>) -> Unit = { snapshot ->
            activity.runOnUiThread { eventSink?.success(snapshot) }
        }
        listener = l
        // The first event arrives during this call, before any update.
        VpnState.addListener(l) // отдаёт текущий снимок сразу
    }

    override fun onCancel(arguments: Any?) {
        listener?.let { VpnState.removeListener(it) }
        listener = null
        eventSink = null
    }

    companion object {
        const val METHOD_CHANNEL = "org.belnoza/vpn"
        const val EVENT_CHANNEL = "org.belnoza/vpn_status"
        const val VPN_REQUEST_CODE = 0xD00
    }
}
