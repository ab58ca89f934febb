/*
 * Reads the tunnel state, returning null if the read throws.
 */
package com.normevan

import com.wireguard.android.backend.Tunnel

class TunnelStateOrNull(private val vpn: WireGuardTunnel) {
    fun read(): Tunnel.State? = runCatching { vpn.state() }.getOrNull()
}
