package com.brameto.kitchen

import com.brameto.kitchen.nativeext.OrderAlerts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithThePluginAndTracksTheForeground() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(activity.get().bridge.getPlugin("OrderlyNative"))
        assertTrue(OrderAlerts.appVisible)
        activity.pause()
        assertFalse(OrderAlerts.appVisible)
    }
}
