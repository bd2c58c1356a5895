/*
 * Posts and manages the ticket alert notifications. ring() turns a data map into an insistent card
 * on the high-importance ring channel, keyed by a "ring:" tag under one shared id. Each write is
 * noted in a short-lived mirror that ringTags() merges with the tray. regroup() then bundles the
 * cards under a summary or splits them apart. handled() and working() remove a card by key, and
 * done() posts silent result cards on the second channel. status() collects the permission,
 * channel and power state as JSON for diagnosis.
 */
package com.brameto.kitchen.nativeext

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brameto.kitchen.R
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

// all the crew ringtones in one place. Order calls are meant to be heard,
// so the ring channel uses the alarm stream.
object OrderAlerts {
    const val RING_CHANNEL = "orderly-new-orders"
    const val TELL_CHANNEL = "orderly-order-news"
    const val ACCENT = 0xFFC4510A.toInt()
    private const val RING_GROUP = "orderly-ring"
    /**
     * because every test ticket maps to the same tag, a new test replaces the card of the previous
     * one instead of stacking.
     */
    const val TEST_KEY = "test" // key shared by every test ticket
    /**
     * ringCards() recognises our cards by this id plus the "ring:" tag prefix, so the tag is what
     * tells two tickets apart.
     */
    private const val RING_ID = 4001 // single shared id, tag carries the key
    private const val DONE_ID = 4002
    private const val SUMMARY_ID = 4005
    private const val SUMMARY_TAG = "ring-summary"
    private const val ALONE_MAX = 3 // ring cards before they get bundled
    /**
     * 10 × 60,000 = 600,000 ms, used as the timeout for both ring cards and the summary.
     */
    private const val TEN_MIN = 10 * 60_000L // unacted call hushes itself

    // set while the app is in the foreground
    @Volatile var appVisible = false

    // true only when the crew is actually looking at the screen:
    // app in front AND unlocked AND display on. anything less -> ring
    fun visibleNow(c: Context): Boolean {
        // checked first, so the system services are only consulted while the app is in front.
        if (!appVisible) return false
        val km = c.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive && !km.isKeyguardLocked
    }

    fun ensureChannels(c: Context) {
        // channels exist only from Android O. Below that the method returns, and status() reports
        // fixed values instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(NotificationManager::class.java)
        // channels are created once; an existing one is left untouched
        if (nm.getNotificationChannel(RING_CHANNEL) == null) {
            // the ring sound is a raw resource inside this app's own package, addressed through an
            // android.resource URI.
            val alarm = Uri.parse(
                "android.resource://" + c.packageName + "/" + R.raw.notify,
            )
            val ch = NotificationChannel(
                RING_CHANNEL,
                "New tickets",
                NotificationManager.IMPORTANCE_HIGH,
            )
            ch.description = "Rings until someone looks. Shows on the lock screen."
            ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            ch.enableVibration(true)
            // no delay, then three 600 ms buzzes separated by 400 ms pauses.
            ch.vibrationPattern = longArrayOf(0, 600, 400, 600, 400, 600)
            ch.enableLights(true)
            ch.lightColor = ACCENT
            ch.setShowBadge(true)
            // status() reads back whether this setting actually took effect, as ringBypassDnd.
            ch.setBypassDnd(true)
            ch.setSound(
                alarm,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            // because of the null check above, changing any of these settings only reaches
            // installs that don't have the channel yet.
            nm.createNotificationChannel(ch)
        }
        // no sound or vibration is set here, so this channel uses the system defaults at default
        // importance.
        if (nm.getNotificationChannel(TELL_CHANNEL) == null) {
            val ch = NotificationChannel(
                TELL_CHANNEL,
                "Ticket updates",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            ch.description = "Test results"
            ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(ch)
        }
    }

    // separate tags per ticket so one tap's dismiss cant eat another card,
    // but fold them into a group once enough siblings are showing
    fun ring(c: Context, d: Map<String, String>) {
        // test tickets share one card
        val isTest = d["test"] == "1" || d["type"] == "order_test"
        val pushId = d["push_id"].orEmpty()
        // a test ticket gets TEST_KEY. Otherwise the key is order_uuid, falling back to push_id:
        // order_uuid "" with push_id "p9" gives key "p9" and tag "ring:p9".
        val key = if (isTest) TEST_KEY else d["order_uuid"].orEmpty().ifBlank { pushId }
        // with neither id present there is nothing to address the card by later, so nothing is
        // posted.
        if (key.isBlank()) return
        if (!OrderNotifier.canPost(c)) return
        ensureChannels(c)
        val title = d["title"].orEmpty().ifBlank { if (isTest) "Test ticket" else "New ticket" }
        val quiet = d["quiet"] == "1" // quiet: alert only once for this card
        val text = d["body"].orEmpty().ifBlank {
            if (isTest) "Lock the phone, then tap Got it" else "New ticket"
        }
        val open = if (isTest) Links.intent(c, "/never-miss") else Links.route(c, d["route"].orEmpty())
        // each PendingIntent uses key.hashCode() xored with its own constant, so the content,
        // View, Got it and Start intents of one card don't overwrite each other under
        // FLAG_UPDATE_CURRENT. The group excludes this card's own tag, so re-ringing a showing key
        // doesn't count it twice. With 3 other cards showing this becomes the 4th, which goes into
        // RING_GROUP, matching regroup's size > ALONE_MAX.
        val b = NotificationCompat.Builder(c, RING_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_orderly)
            .setColor(ACCENT)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOnlyAlertOnce(quiet)
            .setTimeoutAfter(TEN_MIN)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(Links.pending(c, open, key.hashCode() xor 0x56))
            .setGroup(
                if (ringTags(c).minus(tag(key)).size >= ALONE_MAX) RING_GROUP
                else tag(key),
            )
        // the test card's Got it goes to ActionReceiver carrying key, push_id and title.
        if (isTest) b.addAction(
            0,
            "Got it",
            PendingIntent.getBroadcast(
                c,
                key.hashCode() xor 0x41,
                Intent(c, ActionReceiver::class.java)
                    .setAction("com.brameto.kitchen.TEST_ACCEPT")
                    .putExtra("key", key)
                    .putExtra("push_id", pushId)
                    .putExtra("title", title),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        // Start is only offered when the key really came from order_uuid, not from the push_id
        // fallback.
        if (!isTest && d["order_uuid"].orEmpty() == key) b.addAction(
            0,
            "Start",
            PendingIntent.getBroadcast(
                c,
                key.hashCode() xor 0x53,
                Intent(c, ActionReceiver::class.java)
                    .setAction("com.brameto.kitchen.START")
                    .putExtra("key", key)
                    .putExtra("title", title),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        // View opens the same target as tapping the card, with a different request code.
        b.addAction(0, "View", Links.pending(c, open, key.hashCode() xor 0x57))
        val n = b.build().apply {
            // keep sounding until the card is acted on
            flags = flags or Notification.FLAG_INSISTENT
        }
        // mark() follows notify() so the regroup() below counts this card even if the tray hasn't
        // listed it yet. A topic card for the same key is cleared so the ticket isn't shown twice.
        notify(c, tag(key), RING_ID, n)
        mark(tag(key), true)
        clearTopicCard(c, key)
        regroup(c)
    }

    /**
     * when reading the tray fails, the empty list leaves ringTags() relying on the recent mirror
     * alone.
     */
    private fun ringCards(c: Context): List<StatusBarNotification> {
        return try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.activeNotifications.filter {
                it.id == RING_ID && it.tag?.startsWith("ring:") == true
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // optimistic mirror of what we just posted. the tray may not reflect
    // a notify() right away, so our own writes count for 10s.
    private val recent = ConcurrentHashMap<String, Pair<Boolean, Long>>()
    private fun mark(tag: String, shown: Boolean) {
        recent[tag] = shown to System.currentTimeMillis()
    }
    private fun ringTags(c: Context): Set<String> {
        val set = ringCards(c).mapNotNull { it.tag }.toMutableSet()
        val now = System.currentTimeMillis()
        for ((t, entry) in recent) {
            // after 10,000 ms an entry is dropped and the tray alone decides.
            if (now - entry.second > 10_000) { recent.remove(t); continue }
            if (entry.first) set.add(t) else set.remove(t) // our truth wins
        }
        return set
    }

    // bundle the ring cards into one group with a summary once more than
    // ALONE_MAX are showing, otherwise give each card its own group.
    // rebuilt cards alert only once and keep ringing insistently.
    private fun regroup(c: Context) {
        // example: 4 tags gives grouped = true, while 3 keeps each card in its own group.
        val tags = ringTags(c)
        val grouped = tags.size > ALONE_MAX
        // recoverBuilder needs Android N. Below it existing cards keep their group, but the
        // summary is still posted or cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (card in ringCards(c)) {
                // this also skips cards that handled() just marked as gone while the tray still
                // lists them.
                if (!tags.contains(card.tag)) continue // stale tray entry, not ours
                val want = if (grouped) RING_GROUP else card.tag
                // cards already in the wanted group are not re-posted, which avoids needless
                // updates.
                if (card.notification.group == want) continue
                try {
                    // the card is rebuilt from its posted notification so its content and actions
                    // stay, and only the group changes. setOnlyAlertOnce keeps the re-post from
                    // sounding again.
                    val rebuilt = Notification.Builder
                        .recoverBuilder(c, card.notification)
                        .setGroup(want)
                        .setOnlyAlertOnce(true)
                        .build()
                    rebuilt.flags = rebuilt.flags or Notification.FLAG_INSISTENT
                    // the tag is non-null because ringCards() only keeps tags starting with
                    // "ring:".
                    notify(c, card.tag!!, RING_ID, rebuilt)
                } catch (_: Throwable) {
                }
            }
        }
        // at ALONE_MAX or fewer cards no summary is wanted, so any earlier one is removed.
        if (!grouped) {
            try {
                NotificationManagerCompat.from(c).cancel(SUMMARY_TAG, SUMMARY_ID)
            } catch (_: Throwable) {
            }
            return
        }
        // the count in the title comes from ringTags(), so cards that were just posted are
        // included. GROUP_ALERT_CHILDREN keeps the summary itself from alerting.
        val n = NotificationCompat.Builder(c, RING_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_orderly)
            .setColor(ACCENT)
            .setContentTitle("${tags.size} tickets waiting")
            .setContentText("Tap to see them all.")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setGroup(RING_GROUP)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(TEN_MIN)
            .setContentIntent(Links.pending(c, Links.intent(c, "/current"), SUMMARY_ID))
            .build()
        notify(c, SUMMARY_TAG, SUMMARY_ID, n)
    }

    // a ticket got handled elsewhere in the stack. kill its card by key
    fun handled(c: Context, key: String) {
        // a blank key would target "ring:", which no card from ring() uses.
        if (key.isBlank()) return
        try {
            NotificationManagerCompat.from(c).cancel(tag(key), RING_ID)
        } catch (_: Throwable) {
        }
        // marking the tag false stops regroup() and later groupings from counting this card while
        // the tray still shows it.
        mark(tag(key), false)
        clearTopicCard(c, key)
        regroup(c)
    }

    // the crew picked the ticket up: drop its ring card and show a
    // progress card that does not time out
    fun working(c: Context, key: String, title: String) {
        // timeout 0 makes done() skip setTimeoutAfter, so the progress card stays until it is
        // tapped or replaced.
        handled(c, key)
        done(c, key, title, "Checking…", 0L)
    }

    /**
     * the tag "done:$key" under DONE_ID means a later call for the same key replaces the earlier
     * result card. The title drops any " · waiting N min" suffix, so "Table 4 · waiting 12 min"
     * becomes "Table 4".
     */
    fun done(c: Context, key: String, title: String, text: String, timeoutMs: Long = 60_000L) {
        if (!OrderNotifier.canPost(c)) return
        ensureChannels(c)
        val n = NotificationCompat.Builder(c, TELL_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_orderly)
            .setColor(ACCENT)
            .setContentTitle(title.replace(Regex(" · waiting \\d+ min"), ""))
            .setContentText(text)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSilent(true)
            .setAutoCancel(true)
            .setContentIntent(Links.pending(c, Links.intent(c, "/never-miss"), key.hashCode() xor 0x44))
        if (timeoutMs > 0) n.setTimeoutAfter(timeoutMs)
        notify(c, "done:$key", DONE_ID, n.build())
    }

    // setup diagnosis: everything that decides whether a ring gets heard
    fun status(c: Context): JSONObject {
        val j = JSONObject()
        val nm = NotificationManagerCompat.from(c)
        j.put("canPost", OrderNotifier.canPost(c))
        j.put("enabled", nm.areNotificationsEnabled())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channels are created first so the reads below find the ring channel. If it is
            // still missing, importance reports -1.
            ensureChannels(c)
            val nmOs = c.getSystemService(NotificationManager::class.java)
            val ring = nmOs.getNotificationChannel(RING_CHANNEL)
            j.put("ringImportance", ring?.importance ?: -1)
            j.put("ringSound", ring?.sound != null)
            j.put("ringLockScreen", ring?.lockscreenVisibility ?: Notification.VISIBILITY_PUBLIC)
            j.put("ringBypassDnd", ring?.canBypassDnd() ?: false)
            j.put("dndAccess", nmOs.isNotificationPolicyAccessGranted)
            // any filter above INTERRUPTION_FILTER_ALL means some Do Not Disturb mode is active.
            j.put("dndOn", nmOs.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL)
            // before Android 14 there is no such check, so true is reported.
            j.put("fullScreen", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nmOs.canUseFullScreenIntent() else true)
        } else {
            // these are fixed assumptions, not values read from the system.
            j.put("ringImportance", NotificationManager.IMPORTANCE_HIGH)
            j.put("ringSound", true)
            j.put("ringLockScreen", Notification.VISIBILITY_PUBLIC)
            j.put("ringBypassDnd", false)
            j.put("dndAccess", false)
            j.put("dndOn", false)
            j.put("fullScreen", true)
        }
        val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
        // true when the app is not exempt from battery optimizations.
        j.put("batteryOptimized", !pm.isIgnoringBatteryOptimizations(c.packageName))
        j.put("manufacturer", Build.MANUFACTURER.orEmpty().lowercase())
        j.put("model", Build.MODEL.orEmpty())
        j.put("sdk", Build.VERSION.SDK_INT)
        return j
    }

    private fun tag(key: String) = "ring:$key"
    /**
     * only SecurityException is swallowed, and other failures reach the caller. ring() still marks
     * the tag as shown after a skipped post.
     */
    private fun notify(c: Context, tag: String, id: Int, n: Notification) {
        try {
            NotificationManagerCompat.from(c).notify(tag, id, n)
        } catch (_: SecurityException) {
            // notification permission missing; skip
        }
    }
    private fun clearTopicCard(c: Context, key: String) {
        // drop any topic card posted for the same key
        try {
            // topic cards use the tag "order-$key" with id 0.
            NotificationManagerCompat.from(c).cancel("order-$key", 0)
        } catch (_: Throwable) {
        }
    }
}
