package com.brameto.kitchen.nativeext

import android.content.Context

// the session that the web layer hands over, kept so that workers can call the server
object NativeStore {
    private fun prefs(c: Context) = c.getSharedPreferences("orderly-session", Context.MODE_PRIVATE)

    fun setSession(c: Context, apiBase: String, token: String) {
        prefs(c).edit().putString("api_base", apiBase).putString("token", token).commit()
    }

    fun clearSession(c: Context) {
        prefs(c).edit().clear().commit()
    }

    // (apiBase, token), or null unless both are saved
    fun sessionOrNull(c: Context): Pair<String, String>? {
        val p = prefs(c)
        val apiBase = p.getString("api_base", null) ?: return null
        val token = p.getString("token", null) ?: return null
        return apiBase to token
    }
}
