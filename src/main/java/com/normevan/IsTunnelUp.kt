/*
 * Reports whether the tunnel is UP, treating any failure to read it as false.
 */
package com.normevan

import com.wireguard.android.backend.Tunnel

class IsTunnelUp(private val vpn: WireGuardTunnel) {
    fun check(): Boolean = runCatching { vpn.state() == Tunnel.State.UP }.getOrDefault(false)
}
