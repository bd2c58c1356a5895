package com.brameto.kitchen.nativeext

import com.capacitorjs.plugins.pushnotifications.MessagingService
import com.google.firebase.messaging.RemoteMessage

// extends the plugin's service so data-only ticket pushes ring natively
class OrderlyMessagingService : MessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // super runs first, so the plugin's own handling of every message is kept.
        super.onMessageReceived(remoteMessage)
        try {
            // only data-only messages are handled here
            if (remoteMessage.notification != null) return
            val d = remoteMessage.data
            when (d["type"]) {
                "order_test", "kitchen_ticket" -> {
                    // The push is acked before the visibility check, so it is acked even when no
                    // ring is shown.
                    BehaviourWork.ack(this, d["push_id"].orEmpty())
                    // ring only when nobody is looking at the app
                    if (!OrderAlerts.visibleNow(this)) OrderAlerts.ring(this, d)
                }
                "order_handled" ->
                    OrderAlerts.handled(this, d["order_uuid"].orEmpty())
            }
        } catch (_: Throwable) {
            // a bad push must never crash the service
        }
    }
}
