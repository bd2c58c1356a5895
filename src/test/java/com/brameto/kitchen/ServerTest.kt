/*
 * Runs stubs/server.py as a child process and points the session at it, so the Start and Got it
 * workers and the push acks make real HTTP calls. told() reads back which actions the server
 * received, and outcome() waits until the done card no longer reads Checking….
 */
package com.brameto.kitchen

import android.app.Notification
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.brameto.kitchen.nativeext.NativeStore
import com.brameto.kitchen.nativeext.StartWorker
import org.json.JSONArray
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.net.URL

// the card buttons and the acks, against the stand-in server in stubs/ on loopback
@RunWith(RobolectricTestRunner::class)
class ServerTest : KitchenTest() {
    companion object {
        lateinit var server: Process
        lateinit var base: String

        @BeforeClass @JvmStatic
        fun startServer() {
            server = ProcessBuilder("python3", "stubs/server.py", "0", "tok")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // The first line the server prints is taken as its port.
            base = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.destroy()
    }

    fun told() = JSONArray(URL("$base/told").readText()).toString()

    // what the card tells once the worker is through
    fun outcome(key: String) = await { done(key)?.takeIf { it != "Checking…" } }

    fun ticket(uuid: String) = push("type" to "kitchen_ticket", "order_uuid" to uuid, "push_id" to "p-$uuid", "title" to "Table 4")

    @Test
    fun startTellsTheServerOnce() {
        // Without a session the worker cannot call the server, as startWithoutSessionAsksToSignIn
        // shows.
        NativeStore.setSession(app, base, "tok")
        ticket("o1")
        tap(ring("o1"), "Start")
        assertEquals("Started", outcome("o1"))
        // A second ticket for the same order offers Start again, and the server now reports the
        // order as already started.
        ticket("o1")
        tap(ring("o1"), "Start")
        assertEquals("Already started on another device.", outcome("o1"))
    }

    @Test
    fun startWithoutSessionAsksToSignIn() {
        ticket("o2")
        tap(ring("o2"), "Start")
        assertEquals("Sign in to Orderly Kitchen to start it. Tap to open.", outcome("o2"))
        // The server never heard of o2.
        assertFalse(told().contains("o2"))
    }

    @Test
    fun startGivesUpAfterThreeTries() {
        // The port comes from a socket that is closed again at once, so connections to it are
        // refused.
        NativeStore.setSession(app, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }, "tok")
        ticket("o3")
        tap(ring("o3"), "Start")
        val work = WorkManager.getInstance(app)
        val id = work.getWorkInfosByTag(StartWorker::class.java.name).get().single().id
        for (tries in 1..2) { // the backoff between tries is let pass at once
            // Waits until attempt number tries has failed and the work is queued again, while the
            // card still reads Checking….
            await { work.getWorkInfoById(id).get().takeIf { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == tries } }
            assertEquals("Checking…", done("o3"))
            WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(id)
        }
        // After the third failed attempt the worker stops, and the card tells why.
        assertEquals("No connection, not started yet. Tap to open.", outcome("o3"))
    }

    @Test
    fun gotItPassesTheTest() {
        NativeStore.setSession(app, base, "tok")
        push("type" to "order_test", "push_id" to "t1")
        tap(ring("test"), "Got it")
        assertEquals("Real tickets will ring and show here like this.", outcome("test"))
        assertEquals("Test passed", doneCard("test")!!.extras.getString(Notification.EXTRA_TITLE))
        // told() is a JSON array of [action, body] pairs, rendered compactly.
        assertTrue(told().contains("""["testAccept",{"push_id":"t1"}]"""))
        startActivity()
        // Passing the test records a timestamp that alertStatus now reports.
        assertTrue(call("alertStatus").getLong("testPassedAt") > 0)
    }

    @Test
    fun ticketPushIsAcked() {
        NativeStore.setSession(app, base, "tok")
        ticket("o4")
        // The ack runs in BehaviourWork off the push handler's thread, so the check waits for it.
        await { told().takeIf { it.contains("""["ackPush",{"push_id":"p-o4"}]""") } }
    }
}
