/*
 * Disconnects the tunnel and returns the state the disconnect call reports.
 */
package com.normevan

import com.wireguard.android.backend.Tunnel

class DisconnectTunnel(private val vpn: WireGuardTunnel) {
    suspend fun run(): Tunnel.State = vpn.disconnect()
}
