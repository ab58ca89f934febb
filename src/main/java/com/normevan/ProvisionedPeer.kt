/*
 * Immutable value holding the address, server key, endpoint, routes, DNS servers and keepalive
 * setting for one peer.
 */
package com.normevan

data class ProvisionedPeer(
    val peerId: String,
    val assignedIp: String,
    val serverPublicKey: String,
    val endpoint: String,
    val allowedIps: List<String>,
    val dns: List<String>,
    val persistentKeepalive: Int,
)
