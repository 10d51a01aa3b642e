package org.belnoza.belnoza_app

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import org.belnoza.belnoza_app.vpn.VpnBridge

class MainActivity : FlutterActivity() {
    private var vpnBridge: VpnBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Created once the engine exists, so activity results that arrive before this point find
        // no bridge.
        vpnBridge = VpnBridge(this, flutterEngine)
    }

    // Activity results go to the bridge first; anything it doesn't handle
    // falls through to the default handling.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With no bridge yet, the result counts as unhandled and goes to the default handling.
        val handled = vpnBridge?.handleActivityResult(requestCode, resultCode) ?: false
        if (!handled) super.onActivityResult(requestCode, resultCode, data)
    }

    // The status stream ends with the activity, so VpnState keeps neither the listener nor the
    // activity that it captures.
    override fun onDestroy() {
        vpnBridge?.onCancel(null)
        super.onDestroy()
    }
}
