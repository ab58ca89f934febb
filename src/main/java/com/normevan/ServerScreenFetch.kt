/*
 * Fetches online servers, returning a Result that holds any thrown failure.
 */
package com.normevan

internal suspend fun serverListResult(apiBase:String)=
    runCatching { fetchOnlineServers(apiBase) }
