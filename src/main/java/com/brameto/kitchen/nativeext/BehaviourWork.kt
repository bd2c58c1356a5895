package com.brameto.kitchen.nativeext

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import org.json.JSONObject

/**
 * Tells the server that a push arrived, off the push handler's thread, and keeps what the app
 * learns about its alerts, such as when the test last passed.
 */
class BehaviourWork(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {

    override suspend fun doWork(): Result {
        // ack enqueues only a push_id that is not blank
        val pushId = inputData.getString("push_id").orEmpty()
        NativeStore.sessionOrNull(applicationContext)?.let { (apiBase, token) ->
            Api.post(apiBase, token, "ackPush", JSONObject().put("push_id", pushId))
        }
        return Result.success()
    }

    companion object {
        fun ack(c: Context, pushId: String) {
            if (pushId.isBlank()) return
            WorkManager.getInstance(c).enqueue(
                OneTimeWorkRequestBuilder<BehaviourWork>().setInputData(workDataOf("push_id" to pushId)).build(),
            )
        }

        fun prefs(c: Context): SharedPreferences =
            c.getSharedPreferences("orderly-behaviour", Context.MODE_PRIVATE)

        // 0 when the test never passed
        fun testPassedAt(c: Context) = prefs(c).getLong("test_passed_at", 0L)
    }
}
