/*
 * Decides whether alerts may be posted. From Android 13 the POST_NOTIFICATIONS runtime permission
 * must be granted, and on every version notifications must also be enabled for the app.
 */
package com.brameto.kitchen.nativeext

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object OrderNotifier {
    fun canPost(c: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val perm = ContextCompat.checkSelfPermission(
                c,
                android.Manifest.permission.POST_NOTIFICATIONS,
            )
            if (perm != PackageManager.PERMISSION_GRANTED) return false
        }
        return NotificationManagerCompat.from(c).areNotificationsEnabled()
    }
}
