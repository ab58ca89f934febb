/*
 * Reads the tunnel's traffic, returning null instead of throwing on failure.
 */
package com.normevan

internal fun currentTrafficOrNull(tunnel: WireGuardTunnel): WireGuardTunnel.Traffic? =
    runCatching(tunnel::traffic).getOrNull()
