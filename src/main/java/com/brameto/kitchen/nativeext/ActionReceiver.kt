/*
 * Turns a tapped card button into background work: the intent's action picks the worker,
 * OrderAlerts.working marks the card as being checked, and only then is the request enqueued.
 */
package com.brameto.kitchen.nativeext

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

// the ring cards' Start and Got it buttons: show a Checking… card, then let a worker ask the server
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras become empty strings, never null.
        val key = intent.getStringExtra("key").orEmpty()
        val title = intent.getStringExtra("title").orEmpty()
        // An unknown action returns here, before any card is marked or any work is enqueued, so
        // the card stays as it was.
        val work = when (intent.action) {
            "com.brameto.kitchen.START" -> OneTimeWorkRequestBuilder<StartWorker>()
                .setInputData(workDataOf("order_uuid" to key, "title" to title))
            "com.brameto.kitchen.TEST_ACCEPT" -> OneTimeWorkRequestBuilder<TestAcceptWorker>()
                .setInputData(workDataOf("push_id" to intent.getStringExtra("push_id").orEmpty()))
            else -> return
        }
        OrderAlerts.working(context, key, title)
        WorkManager.getInstance(context).enqueue(work.build())
    }
}
