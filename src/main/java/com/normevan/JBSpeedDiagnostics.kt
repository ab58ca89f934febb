/*
 * Measures API latency and download throughput over the network that was active at the start. It
 * fails if that network changes or if its VPN transport status differs from expectedVpn. Three
 * health requests are timed, and only the successful ones become latency samples. Then one
 * download is read for up to 8 seconds, and the result goes into JBSpeedMetrics.Result.
 * verifyRoute runs before each connection, around each health request and on every read loop, so a
 * route change aborts with an IllegalStateException.
 */
package com.normevan

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object JBSpeedDiagnostics {
    fun measure(context: Context, expectedVpn: Boolean, apiBase: String): JBSpeedMetrics.Result {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = checkNotNull(manager.activeNetwork) { "No active network." }
        val samples = mutableListOf<Long>()
        // runCatching swallows failed probes, so samples may hold 0 to 3 entries. The verifyRoute
        // calls outside it still throw on a route change.
        repeat(3) {
            verifyRoute(manager, network, expectedVpn)
            runCatching {
                val connection = connect(network, manager, expectedVpn, apiBase.trimEnd('/') + "/health")
                try {
                    // Reading responseCode performs the request, so each sample includes
                    // connecting and waiting for the response.
                    val started = SystemClock.elapsedRealtime()
                    check(connection.responseCode == 200)
                    val body = connection.inputStream.use { input ->
                        val buffer = ByteArray(4_096)
                        // There is only one read of up to 4,096 bytes, so the whole JSON body must
                        // arrive in that first chunk for parsing to succeed.
                        val count = input.read(buffer)
                        check(count > 0)
                        String(buffer, 0, count, Charsets.UTF_8)
                    }
                    check(JSONObject(body).optBoolean("ok"))
                    SystemClock.elapsedRealtime() - started
                } finally { connection.disconnect() }
            }.onSuccess { samples += it.coerceAtLeast(1) }
            verifyRoute(manager, network, expectedVpn)
        }
        val target = 2_000_000
        val connection = connect(network, manager, expectedVpn, "https://speed.cloudflare.com/__down?bytes=$target")
        try {
            check(connection.responseCode == 200)
            return connection.inputStream.use { input ->
                val buffer = ByteArray(16_384); var read = 0; val started = SystemClock.elapsedRealtime()
                // Stop after the full payload or 8 seconds, whichever comes first.
                while (read < target && SystemClock.elapsedRealtime() - started < 8_000L) {
                    verifyRoute(manager, network, expectedVpn)
                    // Each read is capped at the bytes still wanted, so read never exceeds target.
                    // A return of -1 ends the loop early.
                    val next = input.read(buffer, 0, minOf(buffer.size, target - read)); if (next < 0) break; read += next
                }
                verifyRoute(manager, network, expectedVpn)
                val elapsed = (SystemClock.elapsedRealtime() - started).coerceAtLeast(1)
                // Fewer than 65,536 bytes received rejects the whole measurement.
                check(read >= 64 * 1024) { "Insufficient download sample." }
                JBSpeedMetrics.Result(expectedVpn, read, elapsed, samples)
            }
        } finally { connection.disconnect() }
    }

    private fun verifyRoute(manager: ConnectivityManager, network: Network, expectedVpn: Boolean) {
        check(manager.activeNetwork == network) { "Network changed." }
        val capabilities = checkNotNull(manager.getNetworkCapabilities(network)) { "Network unavailable." }
        check(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == expectedVpn) { "VPN route changed." }
    }

    private fun connect(network: Network, manager: ConnectivityManager, expectedVpn: Boolean, value: String): HttpURLConnection {
        verifyRoute(manager, network, expectedVpn)
        require(value.startsWith("https://"))
        return (network.openConnection(URL(value)) as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx response fails the 200 check. Identity encoding
            // keeps the counted bytes equal to the payload size.
            instanceFollowRedirects = false; connectTimeout = 3_000; readTimeout = 3_000; useCaches = false
            setRequestProperty("Cache-Control", "no-cache"); setRequestProperty("Accept-Encoding", "identity")
        }
    }
}
