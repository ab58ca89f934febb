package com.normevan

/**
 * If reading traffic throws, the caller gets null instead of an exception.
 */
private fun currentTrafficOrNull(tunnel: WireGuardTunnel): WireGuardTunnel.Traffic? =
    runCatching(tunnel::traffic).getOrNull()
