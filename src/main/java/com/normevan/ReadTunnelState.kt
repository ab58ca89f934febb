/*
 * Reads the tunnel's current state; any exception from the read reaches the caller.
 */
package com.normevan

import com.wireguard.android.backend.Tunnel

class ReadTunnelState(private val vpn: WireGuardTunnel) {
    fun read(): Tunnel.State = vpn.state()
}
