/*
 * Hosts the Capacitor bridge with the OrderlyNative plugin and keeps OrderAlerts.appVisible true
 * only while the activity is resumed.
 */
package com.brameto.kitchen

import android.os.Bundle
import com.brameto.kitchen.nativeext.OrderAlerts
import com.brameto.kitchen.nativeext.OrderlyNativePlugin
import com.getcapacitor.BridgeActivity

// the app's Capacitor activity: hosts the web layer and the OrderlyNative plugin
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, where the bridge is built from the plugins registered
        // so far.
        registerPlugin(OrderlyNativePlugin::class.java)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        OrderAlerts.appVisible = true
    }

    override fun onPause() {
        OrderAlerts.appVisible = false
        super.onPause()
    }
}
