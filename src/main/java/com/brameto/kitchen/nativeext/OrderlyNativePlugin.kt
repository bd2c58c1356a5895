/*
 * Lets the app's JavaScript layer save or clear the native session, read alert status, open system
 * settings screens for alert problems and dismiss a single order's alert card. setSession and
 * clearSession do their store work on a shared background coroutine scope and resolve the call
 * only after the store finishes. The other methods resolve at once. Calls into OrderAlerts are
 * wrapped in runCatching, so an exception there still resolves the JS call instead of escaping.
 * Notification channels are created when the plugin loads and again whenever JS asks.
 */
package com.brameto.kitchen.nativeext

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * JS facade for the native order-alerts engine.
 */
@CapacitorPlugin(name = "OrderlyNative")
class OrderlyNativePlugin : Plugin() {

    /**
     * Uses the Default dispatcher so store writes run off the calling thread; setSession and
     * clearSession both launch here, and each job resolves its own call.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @PluginMethod
    fun setSession(call: PluginCall) {
        val apiBase = call.getString("apiBase") ?: ""
        val token = call.getString("token") ?: ""
        // Absent keys become "", so missing and whitespace-only values both resolve with ok false
        // and never reach the store.
        if (apiBase.isBlank() || token.isBlank()) {
            call.resolve(JSObject().put("ok", false))
            return
        }
        scope.launch {
            NativeStore.setSession(context, apiBase, token)
            call.resolve(JSObject().put("ok", true))
        }
    }

    @PluginMethod
    fun clearSession(call: PluginCall) {
        scope.launch {
            NativeStore.clearSession(context)
            call.resolve()
        }
    }

    @PluginMethod
    fun alertStatus(call: PluginCall) {
        // If status throws or its JSON can't be re-parsed, an empty object is used so testPassedAt
        // is still returned.
        val out = runCatching {
            JSObject(OrderAlerts.status(context).toString())
        }.getOrElse { JSObject() }
        out.put("testPassedAt", BehaviourWork.testPassedAt(context))
        call.resolve(out)
    }

    /** Open the right system settings screen(s) for an alert issue. */
    @PluginMethod
    fun openAlertSettings(call: PluginCall) {
        val what = call.getString("what") ?: ""
        // Returns true only if startActivity didn't throw; a failed launch gives false, which lets
        // the || chains below fall through to the next screen.
        fun start(i: Intent) =
            runCatching { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                .getOrDefault(false)
        val pkg = context.packageName
        val chanIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
        val appIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
        // Each branch tries the most specific screen first, and || stops at the first one that
        // opens; for example "ring" with no channel screen falls back to the app's notification
        // settings, while any other or missing value tries app notification settings, then app
        // details.
        val didOpen = when (what) {
            "dnd" -> start(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) || start(chanIntent)
            "ring" -> {
                val ring = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, OrderAlerts.RING_CHANNEL)
                start(ring) || start(chanIntent)
            }
            "battery" -> {
                val req = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$pkg"))
                start(req) || start(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) || start(appIntent)
            }
            "samsung" -> {
                // Samsung's own battery settings screen.
                val samsung = Intent().setClassName(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity",
                )
                start(samsung) || start(appIntent)
            }
            else -> start(chanIntent) || start(appIntent)
        }
        // opened is false only when every intent in the chosen chain failed.
        call.resolve(JSObject().put("opened", didOpen))
    }

    /**
     * Re-create the notification channels on demand.
     */
    @PluginMethod
    fun ensureAlertChannels(call: PluginCall) {
        runCatching { OrderAlerts.ensureChannels(context) }
        call.resolve()
    }

    /** Dismiss a single ticket's alert card by order uuid. */
    @PluginMethod
    fun clearOrderAlert(call: PluginCall) {
        runCatching {
            // A missing order_uuid is passed to handled as an empty string.
            OrderAlerts.handled(context, call.getString("order_uuid") ?: "")
        }
        call.resolve()
    }

    /**
     * Runs when the plugin is loaded; a channel-creation failure is ignored so loading continues.
     */
    override fun load() {
        runCatching { OrderAlerts.ensureChannels(context) }
    }
}
