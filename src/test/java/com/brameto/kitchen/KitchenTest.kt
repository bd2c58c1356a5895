package com.brameto.kitchen

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.brameto.kitchen.nativeext.OrderAlerts
import com.brameto.kitchen.nativeext.OrderlyMessagingService
import com.getcapacitor.MessageHandler
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// what the tests share: the app as Robolectric starts it, pushes as Firebase hands them, the tray
abstract class KitchenTest {
    val app = RuntimeEnvironment.getApplication()
    val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun startApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        OrderAlerts.appVisible = false
        // the alerts' own marks live as long as the process; each test starts with an empty tray
        (OrderAlerts::class.java.getDeclaredField("recent").apply { isAccessible = true }
            .get(OrderAlerts) as MutableMap<*, *>).clear()
    }

    lateinit var activity: ActivityController<MainActivity>

    fun startActivity() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private var calls = 0

    // calls a plugin method as Capacitor's JavaScript side does, and reads the answer from the WebView
    fun call(method: String, options: String = "{}"): JSONObject {
        val web = shadowOf(activity.get().bridge.webView)
        val id = "call${++calls}"
        (web.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"callbackId":"$id","pluginId":"OrderlyNative","methodName":"$method","options":$options}""",
        )
        val js = await { web.lastEvaluatedJavascript?.takeIf { it.contains("\"$id\"") } }
        return JSONObject(js.substringAfter("fromNative(").dropLast(1)).optJSONObject("data") ?: JSONObject()
    }

    fun push(message: RemoteMessage) =
        Robolectric.buildService(OrderlyMessagingService::class.java).create().get().onMessageReceived(message)

    fun push(vararg data: Pair<String, String>) =
        push(RemoteMessage.Builder("kitchen@fcm.googleapis.com").setData(mapOf(*data)).build())

    fun ring(key: String): Notification? = shadowOf(nm).getNotification("ring:$key", 4001)
    fun doneCard(key: String): Notification? = shadowOf(nm).getNotification("done:$key", 4002)
    fun done(key: String) = doneCard(key)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    fun tap(n: Notification?, button: String) {
        n!!.actions.first { it.title == button }.actionIntent.send()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // waits for work on other threads (workers, plugin calls) to show
    fun <T> await(what: () -> T?): T {
        repeat(500) {
            idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
