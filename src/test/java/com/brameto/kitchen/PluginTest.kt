/*
 * Exercises the OrderlyNative plugin methods through the bridge's JavaScript interface: channel
 * creation, session saving, alert status, the settings screen fallbacks and clearing a card. Each
 * test starts the activity first, so the bridge exists before call() posts to it.
 */
package com.brameto.kitchen

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.brameto.kitchen.nativeext.NativeStore
import com.brameto.kitchen.nativeext.OrderAlerts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// the OrderlyNative plugin, called through MainActivity's Capacitor Bridge
@RunWith(RobolectricTestRunner::class)
class PluginTest : KitchenTest() {
    /**
     * A channel not yet made comes back null, so all { it != null } checks that both exist.
     */
    fun channels() = listOf(OrderAlerts.RING_CHANNEL, OrderAlerts.TELL_CHANNEL).map { nm.getNotificationChannel(it) }

    @Test
    fun channelsAreMadeOnLoadAndAgainOnAsking() {
        startActivity()
        assertTrue(channels().all { it != null })
        // Deleting them proves ensureAlertChannels makes them again, rather than the channels from
        // loading simply surviving.
        channels().forEach { nm.deleteNotificationChannel(it.id) }
        call("ensureAlertChannels")
        assertTrue(channels().all { it != null })
    }

    @Test
    fun sessionIsSavedOnlyWhole() {
        startActivity()
        // A blank apiBase and then a missing token are both refused, and neither leaves a partial
        // session behind.
        assertFalse(call("setSession", """{"apiBase":" ","token":"t"}""").getBoolean("ok"))
        assertFalse(call("setSession", """{"apiBase":"https://k.test"}""").getBoolean("ok"))
        assertNull(NativeStore.sessionOrNull(app))
        assertTrue(call("setSession", """{"apiBase":"https://k.test","token":"t"}""").getBoolean("ok"))
        assertEquals("https://k.test" to "t", NativeStore.sessionOrNull(app))
        call("clearSession")
        assertNull(NativeStore.sessionOrNull(app))
    }

    @Test
    fun alertStatusIsTheDiagnosisPlusTestPassedAt() {
        startActivity()
        val status = call("alertStatus")
        // The reply's keys must be exactly OrderAlerts.status's keys plus testPassedAt, no more
        // and no fewer.
        assertEquals(OrderAlerts.status(app).keys().asSequence().toSet() + "testPassedAt", status.keys().asSequence().toSet())
        assertTrue(status.getBoolean("canPost") && status.getBoolean("ringSound"))
        // 0 is what BehaviourWork.testPassedAt gives when the test never passed.
        assertEquals(0L, status.getLong("testPassedAt"))
    }

    @Test
    fun alertSettingsFallBackAlongTheirChain() {
        startActivity()
        // Makes starting an intent that nothing resolves fail, so openAlertSettings can tell
        // whether a screen exists.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        val pkg = Uri.parse("package:" + app.packageName)
        val notes = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
        val chains = mapOf(
            "dnd" to listOf(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), notes),
            "ring" to listOf(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS), notes),
            "battery" to listOf(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg),
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                details,
            ),
            "samsung" to listOf(Intent().setClassName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"), details),
            "other" to listOf(notes, details),
        )
        for ((what, chain) in chains) {
            // With no screen in the chain resolvable, opened is false.
            assertFalse(call("openAlertSettings", """{"what":"$what"}""").getBoolean("opened"))
            // screens become available from the last to the first: the most specific one opens
            for (screen in chain.reversed()) {
                val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "S" } }
                // An explicit component is registered as an activity; an implicit intent gets a
                // ResolveInfo instead.
                screen.component?.let { pm.addActivityIfNotPresent(it) } ?: pm.addResolveInfoForIntent(screen, info)
                assertTrue(call("openAlertSettings", """{"what":"$what"}""").getBoolean("opened"))
                // Each newly added screen sits earlier in the chain, so it must be the one
                // started; for battery, the request screen wins once all three resolve.
                assertTrue(what, screen.filterEquals(shadowOf(app).nextStartedActivity))
            }
            // Removed again so the next chain starts with nothing resolvable.
            chain.forEach { s -> s.component?.let { pm.removeActivity(it) } ?: pm.removeResolveInfosForIntent(s, "settings") }
        }
    }

    @Test
    fun clearOrderAlertTakesThatCard() {
        // Pushed before the activity starts, so the app is not visible and both ring cards get
        // posted.
        push("type" to "kitchen_ticket", "order_uuid" to "o1")
        push("type" to "kitchen_ticket", "order_uuid" to "o2")
        startActivity()
        call("clearOrderAlert", """{"order_uuid":"o1"}""")
        assertNull(ring("o1"))
        assertNotNull(ring("o2"))
    }
}
