// Stand-in for the Flutter UI: starts MainActivity under Robolectric (with AndroidHost playing
// Android) and reads lines from standard input, `METHOD` or `METHOD {json arguments}`, each sent
// as a MethodCall on org.belnoza/vpn; `allow` and `deny` answer the VPN consent dialog. It prints
// each reply, each status event, each activity that the app opens and each TUN established.
// End of input ends it. Started by main(), which runs it under Robolectric's JUnit runner.
package org.belnoza.host

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class FlutterConsole {
    @Test
    fun session() {
        val host = AndroidHost()
        host.events.onListen(null, EventChannel.EventSink { println("event: $it") })
        var tuns = ShadowVpnServiceBuilder.established.size
        for (line in generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }) {
            when (line) {
                "allow", "deny" -> if (!host.answerConsent(line == "allow")) println("no consent dialog is open")
                else -> try {
                    val args = line.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { plain(JSONObject(it)) }
                    // The call goes straight to the handler on this thread, bypassing the binary
                    // messenger and Flutter's codec, and Reply prints the answer instead of
                    // returning it to Dart.
                    host.methods.onMethodCall(MethodCall(line.substringBefore(' '), args), Reply)
                } catch (e: JSONException) {
                    println("bad arguments: ${e.message}")
                }
            }
            host.deliver().forEach { println("activity: $it") }
            shadowOf(Looper.getMainLooper()).idle()
            while (tuns < ShadowVpnServiceBuilder.established.size) {
                println("tun: ${ShadowVpnServiceBuilder.established[tuns++]}")
            }
        }
        host.events.onCancel(null)
    }

    private object Reply : MethodChannel.Result {
        override fun success(result: Any?) = println("reply: $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("error: $errorCode $errorMessage")
        override fun notImplemented() = println("not implemented")
    }

    companion object {
        /** JSON objects and arrays as the Maps and Lists that Flutter's codec delivers. */
        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(FlutterConsole::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
