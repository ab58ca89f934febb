/*
 * Holds the shared HTTPS JSON client and two server calls built on it: the online VPN server list
 * and a timed health check. call sends one request and returns the raw code and body. ok turns
 * non-2xx answers into an exception carrying the server's detail text, and json parses ok's body.
 * The two server functions go through json.
 */
package com.normevan

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** One HTTPS JSON call in AuthClient's manner, shared by the app's newer network code. */
internal object ApiHttp {
    /** Returns the status code and the body text (error body for non-2xx answers). */
    fun call(url: String, method: String = "GET", token: String? = null, body: JSONObject? = null): Pair<Int, String> {
        // Plain HTTP is refused before any connection is opened.
        require(url.startsWith("https://")) { "Configure the API using HTTPS." }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx answer comes back as its own code and ok treats
            // it as a failure.
            instanceFollowRedirects = false
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 12_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null; orEmpty then yields an
            // empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return code to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            // Disconnect runs even when writing or reading throws.
            connection.disconnect()
        }
    }

    /**
     * A non-JSON body, or one without a detail field, gives an empty string, so ok falls back to
     * its generic message.
     */
    fun detail(body: String): String = runCatching { JSONObject(body).optString("detail") }.getOrDefault("")

    /** Body of a 2xx answer; any other answer throws with the server's {"detail"} message. */
    fun ok(url: String, method: String = "GET", token: String? = null, body: JSONObject? = null): String {
        val (code, text) = call(url, method, token, body)
        // A 404 with no detail fails with the message "Request failed (404)".
        check(code in 200..299) { detail(text).ifBlank { "Request failed ($code)" } }
        return text
    }

    fun json(url: String, method: String = "GET", token: String? = null, body: JSONObject? = null): JSONObject =
        JSONObject(ok(url, method, token, body))
}

internal fun fetchOnlineServers(apiBase: String): List<VpnServer> {
    val servers = ApiHttp.json(apiBase.trimEnd('/') + "/v1/servers").getJSONArray("servers")
    return (0 until servers.length()).map { i ->
        val server = servers.getJSONObject(i)
        // isNull is true for a missing key as well as for a JSON null, so either case yields a
        // null country; connectable defaults to false.
        VpnServer(
            name = server.getString("name"),
            region = server.getString("region"),
            country = if (server.isNull("country")) null else server.getString("country"),
            countryCode = if (server.isNull("country_code")) null else server.getString("country_code"),
            status = server.getString("status"),
            connectable = server.optBoolean("connectable", false),
        )
    }
}

/** Times one /health round trip, e.g. "API online • 42 ms". */
internal fun measureServerStatus(apiBase: String): String {
    val started = System.nanoTime()
    val healthy = ApiHttp.json(apiBase.trimEnd('/') + "/health").optBoolean("ok", false)
    // The elapsed time includes parsing: 42_000_000 ns gives 42 ms. An answer that is not healthy
    // throws instead of returning a time.
    val millis = (System.nanoTime() - started) / 1_000_000
    check(healthy) { "API health check failed." }
    return "API online • $millis ms"
}
