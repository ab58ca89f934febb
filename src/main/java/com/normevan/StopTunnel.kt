/*
 * Returns true only when disconnecting leaves the tunnel DOWN; a thrown failure gives false.
 */
package com.normevan

import com.wireguard.android.backend.Tunnel

internal suspend fun stopTunnel(vpn: WireGuardTunnel) = runCatching { vpn.disconnect() == Tunnel.State.DOWN }.getOrDefault(false)
