/*
 * Checks that starting MainActivity loads the OrderlyNative plugin and that the appVisible flag
 * follows resume and pause.
 */
package com.brameto.kitchen

import com.brameto.kitchen.nativeext.OrderAlerts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : KitchenTest() {
    @Test
    fun startsWithThePluginAndTracksTheForeground() {
        startActivity()
        assertNotNull(activity.get().bridge.getPlugin("OrderlyNative"))
        assertTrue(OrderAlerts.appVisible)
        // pause() drives onPause, which must clear the flag that the resume in setup set.
        activity.pause()
        assertFalse(OrderAlerts.appVisible)
    }
}
