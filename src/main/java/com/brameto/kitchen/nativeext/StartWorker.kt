/*
 * Background job that asks the server to start the order named in its input, then updates that
 * order's alert with the outcome. Without a saved session or uuid it reports on the alert
 * immediately and makes no request. A null response is retried through WorkManager a limited
 * number of times. Every other path returns success, so a server refusal is shown on the alert
 * rather than retried.
 */
package com.brameto.kitchen.nativeext

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject

/**
 * Starts the ticket from its alert. If the server can't be reached it retries,
 * then reports on the alert that the ticket wasn't started.
 */
class StartWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {

    override suspend fun doWork(): Result {
        val appCtx = applicationContext
        val uuid = inputData.getString("order_uuid").orEmpty()
        // A missing or blank title falls back to "Ticket" for the alert text.
        val name = inputData.getString("title").orEmpty().ifBlank { "Ticket" }

        val sess = NativeStore.sessionOrNull(appCtx)
        if (sess == null || uuid.isBlank()) {
            // No session/uuid: can't auto-start, so say so on the alert.
            OrderAlerts.done(appCtx, uuid, name,
                "Sign in to Orderly Kitchen to start it. Tap to open.", 0L)
            return Result.success()
        }
        val (apiBase, token) = sess
        val resp = Api.post(apiBase, token, "startTicket", JSONObject().put("order_uuid", uuid))
        when {
            resp == null -> {
                // runAttemptCount starts at 0, so runs 0 and 1 retry and run 2 reports no
                // connection: three requests at most.
                if (runAttemptCount < 2) return Result.retry()
                // Couldn't reach the server after retries.
                OrderAlerts.done(appCtx, uuid, name,
                    "No connection, not started yet. Tap to open.", 0L)
            }
            // Only code 1 counts as started; any other response shows the server's msg, or a
            // generic text when msg is blank or absent.
            resp.optInt("code") == 1 -> OrderAlerts.done(appCtx, uuid, name, "Started")
            else -> OrderAlerts.done(appCtx, uuid, name,
                resp.optString("msg").ifBlank { "Not started. Tap to open." }, 0L)
        }
        return Result.success()
    }
}
