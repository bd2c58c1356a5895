/*
 * Drives OrderlyMessagingService with data pushes and inspects the tray: which cards ring, their
 * buttons, grouping under a summary, the shared test card and the routes their PendingIntents
 * open. A push that carries a notification payload is checked to reach neither the tray nor the
 * ack worker.
 */
package com.brameto.kitchen

import android.app.Notification
import android.content.ComponentName
import android.os.Bundle
import androidx.work.WorkManager
import com.brameto.kitchen.nativeext.BehaviourWork
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// pushes as Firebase hands them to OrderlyMessagingService, and the cards they post
@RunWith(RobolectricTestRunner::class)
class PushTest : KitchenTest() {
    /**
     * Every ticket gets push_id p-<uuid> and a route, blank by default.
     */
    fun ticket(uuid: String, route: String = "") =
        push("type" to "kitchen_ticket", "order_uuid" to uuid, "push_id" to "p-$uuid", "route" to route)

    /**
     * The group summary, posted under tag ring-summary and id 4005.
     */
    fun summary() = shadowOf(nm).getNotification("ring-summary", 4005)

    fun buttons(n: Notification?) = n!!.actions.map { it.title.toString() }

    // the route that a card's PendingIntent opens MainActivity at
    fun route(n: Notification?, button: String? = null): String {
        val pending = if (button == null) n!!.contentIntent else n!!.actions.first { it.title == button }.actionIntent
        // savedIntent is the intent the PendingIntent wraps; its data carries the route.
        val intent = shadowOf(pending).savedIntent
        assertEquals(ComponentName(app, MainActivity::class.java), intent.component)
        return intent.dataString!!
    }

    @Test
    fun ticketRingsUnlessTheCrewIsLooking() {
        ticket("o1")
        assertEquals(listOf("Start", "View"), buttons(ring("o1")))
        // Once the activity is resumed, appVisible is true and a new ticket posts no ring card.
        startActivity()
        ticket("o2")
        assertNull(ring("o2"))
    }

    @Test
    fun fourCardsFoldIntoAGroupAndThreeStandAlone() {
        for (i in 1..4) ticket("o$i")
        assertEquals("4 tickets waiting", summary().extras.getString(Notification.EXTRA_TITLE))
        assertTrue((1..4).all { ring("o$it")!!.group == "orderly-ring" })
        // order_handled for o4 drops the count to three, which removes the summary and gives each
        // remaining card its own group, ring:<key>.
        push("type" to "order_handled", "order_uuid" to "o4")
        assertNull(ring("o4"))
        assertNull(summary())
        assertTrue((1..3).all { ring("o$it")!!.group == "ring:o$it" })
    }

    @Test
    fun testPushesShareOneCard() {
        push("type" to "order_test", "push_id" to "t1")
        push("type" to "order_test", "push_id" to "t2")
        // Both pushes use the key test, so the second replaces the first.
        assertEquals(1, shadowOf(nm).allNotifications.size)
        assertEquals(listOf("Got it", "View"), buttons(ring("test")))
        val gotIt = ring("test")!!.actions[0].actionIntent
        // The Got it button carries the latest push_id, t2, not the first.
        assertEquals("t2", shadowOf(gotIt).savedIntent.getStringExtra("push_id"))
    }

    @Test
    fun pushWithANotificationIsLeftToThePushPlugin() {
        // With no bridge, the push plugin keeps the message in lastMessage.
        PushNotificationsPlugin.staticBridge = null // the app is closed: the plugin keeps it for later
        val message = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New ticket")
            putString("type", "kitchen_ticket")
            putString("order_uuid", "o1")
            putString("push_id", "p1")
        })
        push(message)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        // No BehaviourWork was enqueued, so no ack is sent for this push.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(BehaviourWork::class.java.name).get().isEmpty())
        assertSame(message, PushNotificationsPlugin.lastMessage)
    }

    @Test
    fun cardsOpenTheAppAtTheirRoute() {
        ticket("o1", "/orders/o1")
        ticket("o2")
        push("type" to "order_test", "push_id" to "t1")
        ticket("o3")
        assertEquals("/orders/o1", route(ring("o1")))
        assertEquals("/orders/o1", route(ring("o1"), "View"))
        // A blank route falls back to /current, as Links.route does.
        assertEquals("/current", route(ring("o2")))
        assertEquals("/never-miss", route(ring("test")))
        assertEquals("/current", route(summary()))
        tap(ring("o3"), "Start")
        // After Start, the done card opens at /never-miss, not at the ticket's route.
        assertEquals("/never-miss", route(doneCard("o3")))
        // Capacitor hands the route on to the web layer
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(ring("o1")!!.contentIntent).savedIntent).setup()
        // Built from the card's content intent, the activity's bridge exposes that intent's data
        // as intentUri.
        assertEquals("/orders/o1", opened.get().bridge.intentUri.toString())
    }
}
