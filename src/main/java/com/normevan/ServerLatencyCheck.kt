/*
 * Measures API latency, falling back to a fixed message on any failure.
 */
package com.normevan

internal suspend fun serverLatencyResult(apiBase:String)=
    runCatching { measureServerStatus(apiBase) }.getOrDefault("API latency unavailable")
