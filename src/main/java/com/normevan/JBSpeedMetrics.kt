/*
 * Summarizes a speed result, converting bytes and milliseconds into Mbps and taking the median
 * latency of the samples.
 */
package com.normevan

import java.util.Locale

object JBSpeedMetrics {
    data class Result(val vpn: Boolean, val bytes: Int, val elapsedMs: Long, val latencySamples: List<Long>) {
        fun summary(): String {
            val latency = medianMillis(latencySamples)?.let { "$it ms (API HTTPS)" } ?: "Unavailable"
            val route = if (vpn) "VPN network" else "Direct network"
            return "$route\nDownload: ${String.format(Locale.US, "%.1f", mbps(bytes, elapsedMs))} Mbps\nLatency: $latency • ${latencySamples.size}/3 requests\nSample: ${String.format(Locale.US, "%.2f", bytes / 1_000_000.0)} MB"
        }
    }

    fun mbps(bytes: Int, millis: Long): Double {
        require(bytes > 0 && millis > 0)
        // bytes*8/ms gives kilobits per second, and /1000 gives Mbps. For example, 2,000,000 bytes
        // in 1,000 ms gives 16.0.
        return bytes * 8.0 / millis / 1_000.0
    }

    fun medianMillis(samples: List<Long>): Long? {
        // Fewer than two samples yields null, which the summary shows as Unavailable.
        if (samples.size < 2) return null
        require(samples.all { it >= 0 })
        val ordered = samples.sorted(); val middle = ordered.size / 2
        // Even counts take lower + (upper - lower)/2 with integer division. For example, 10 and 15
        // give 12.
        return if (ordered.size % 2 == 1) ordered[middle] else ordered[middle - 1] + (ordered[middle] - ordered[middle - 1]) / 2
    }
}
