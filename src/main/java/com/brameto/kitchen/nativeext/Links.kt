package com.brameto.kitchen.nativeext

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brameto.kitchen.MainActivity

// opens the app at a route; Capacitor hands the intent's data on to the web layer
object Links {
    fun intent(c: Context, path: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(path), c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    // a push that names no route opens the current tickets
    fun route(c: Context, route: String) = intent(c, route.ifBlank { "/current" })

    fun pending(c: Context, i: Intent, requestCode: Int): PendingIntent = PendingIntent.getActivity(
        c, requestCode, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
