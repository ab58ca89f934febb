/*
 * Reads the update JSON and returns its version code and name, or null when nothing is published,
 * and throws when any check fails.
 */
package com.normevan

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun fetchPublishedUpdate(): Pair<Int, String>? {
    val connection = URL("https://downloads.example/update.json").openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 8000; connection.readTimeout = 8000
        // With redirects and caching off, only a fresh direct 200 response is parsed.
        connection.instanceFollowRedirects = false; connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        if (connection.responseCode != 200) throw IllegalStateException("Check failed.")
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val update = JSONObject(body)
        // Metadata naming another application id is rejected rather than compared.
        if (update.getString("application_id") != "com.normevan") throw IllegalStateException("Check failed.")
        if (!update.getBoolean("published")) return null
        val code = update.getInt("version_code")
        val name = update.getString("version_name")
        if (code <= 0 || name.isBlank()) throw IllegalStateException("Check failed.")
        return code to name
    } finally { connection.disconnect() }
}
