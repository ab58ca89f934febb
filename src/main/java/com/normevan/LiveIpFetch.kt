package com.normevan

/**
 * Any failure in the lookup becomes null instead of being thrown.
 */
private suspend fun fetchLiveIpLocation(): IpLocation? =
    runCatching { fetchCloudflareIpLocation() }.getOrNull()
