/*
 * Lets tests call the method channel without Flutter: call() passes a MethodCall straight to the
 * host's handler and returns a Reply that records the answer, whether it is given at once or
 * later.
 */
package org.belnoza.belnoza_app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.belnoza.host.AndroidHost

/** What one method call answered; [count] is how many answers it gave. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
    var count = 0

    override fun success(result: Any?) { value = result; count++ }
    /**
     * Only the error code is kept; the message and details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; count++ }
    override fun notImplemented() { notImplemented = true; count++ }
}

/** Sends a call on the method channel as the Flutter side does. */
fun AndroidHost.call(method: String, args: Map<String, Any?>? = null): Reply =
    Reply().also { methods.onMethodCall(MethodCall(method, args), it) }
