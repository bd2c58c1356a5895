/*
 * Records a received test push: when both a session and a push_id exist, it posts testAccept to
 * the server, ignoring the reply. It then always stores the current time under test_passed_at,
 * which the plugin's alertStatus reports through testPassedAt, and shows a confirmation alert.
 */
package com.brameto.kitchen.nativeext

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject

/**
 * Tells the backend this device received the test push, records when the
 * test passed and shows a confirmation alert.
 */
class TestAcceptWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val appCtx = applicationContext
        val pushId = inputData.getString("push_id").orEmpty()
        NativeStore.sessionOrNull(appCtx)?.let { (apiBase, token) ->
            if (pushId.isNotBlank()) Api.post(apiBase, token, "testAccept", JSONObject().put("push_id", pushId))
        }
        // Written even when there was no session or push_id, so the test is marked passed
        // regardless of the server call.
        BehaviourWork.prefs(appCtx).edit()
            .putLong("test_passed_at", System.currentTimeMillis())
            .apply()
        // Under the test tickets' key it replaces their Checking… card, and it goes after five
        // minutes.
        OrderAlerts.done(
            appCtx,
            OrderAlerts.TEST_KEY,
            "Test passed",
            "Real tickets will ring and show here like this.",
            5 * 60_000L,
        )
        return Result.success()
    }
}
