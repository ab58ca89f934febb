/*
 * Connects the tunnel with the given config and returns its state.
 */
package com.normevan

import com.wireguard.android.backend.Tunnel

class ConnectTunnel(private val vpn: WireGuardTunnel, private val config: String) {
    suspend fun run(): Tunnel.State = vpn.connect(config)
}
