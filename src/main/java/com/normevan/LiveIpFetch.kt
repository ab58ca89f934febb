/*
 * Looks up the current IP location, turning any thrown failure into null.
 */
package com.normevan

internal suspend fun fetchLiveIpLocation(): IpLocation? =
    runCatching { fetchCloudflareIpLocation() }.getOrNull()
