package com.brameto.kitchen.nativeext

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// the app's server. Blocks, so only workers call it.
object Api {
    // the reply's JSON object, or null when the server can't be reached or answers no JSON
    fun post(apiBase: String, token: String, action: String, body: JSONObject): JSONObject? = try {
        val conn = URL("$apiBase/$action").openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val reply = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        JSONObject(reply.bufferedReader().use { it.readText() })
    } catch (_: Exception) {
        null
    }
}
