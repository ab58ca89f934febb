// Stands in for WireGuard's GoBackend (which loads libwg-go.so) on the test JVM: it brings the tunnel up and down on the
// Robolectric device, makes the host report a VPN network, and tells host.LocalApi which device key is tunnelled where.
package com.wireguard.android.backend

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import com.wireguard.config.Config
import host.LocalApi
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class GoBackend(private val context: Context) {
    private var state = Tunnel.State.DOWN
    private var config: Config? = null
    private var base = LongArray(2) // LocalApi's counts when the tunnel came up
    private var tunnel: Tunnel? = null

    init { current = this }

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = if (state == Tunnel.State.TOGGLE) (if (this.state == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP) else state
        if (target == Tunnel.State.UP) {
            val cfg = config ?: this.config ?: throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            val key = cfg.`interface`.keyPair.publicKey.toBase64()
            val peer = cfg.peers.firstOrNull()
            LocalApi.tunnelUp(key, peer?.publicKey?.toBase64().orEmpty(), peer?.endpoint?.map { "${it.host}:${it.port}" }?.orElse("").orEmpty())
            this.config = cfg; base = LocalApi.traffic(key)
        } else {
            LocalApi.tunnelDown()
        }
        reportNetwork(target == Tunnel.State.UP)
        this.state = target
        this.tunnel = tunnel
        tunnel.onStateChange(target)
        return target
    }

    @Synchronized
    fun getState(tunnel: Tunnel): Tunnel.State = state

    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics = Statistics().apply {
        val cfg = config
        val peer = cfg?.peers?.firstOrNull()
        if (state == Tunnel.State.UP && peer != null) {
            val key = cfg.`interface`.keyPair.publicKey.toBase64()
            val counts = LocalApi.traffic(key)
            add(peer.publicKey, (counts[0] - base[0]).coerceAtLeast(0), (counts[1] - base[1]).coerceAtLeast(0), LocalApi.handshakeAt(key))
        }
    }

    // The platform takes the tunnel down (the network changed under it) and tells the app and the network callbacks.
    fun drop() { tunnel?.let { setState(it, Tunnel.State.DOWN, null) } }

    fun isAlwaysOn(): Boolean = System.getProperty("host.vpn.alwaysOn").toBoolean()

    fun isLockdownEnabled(): Boolean = System.getProperty("host.vpn.lockdown").toBoolean()

    // The active network turns into the VPN while the tunnel is up, and back into a validated plain network after.
    private fun reportNetwork(vpn: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val network = cm.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).apply {
            if (vpn) {
                addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            } else {
                addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // The default network changed: tell the registered callbacks as the platform would.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
    }

    companion object {
        @Volatile var current: GoBackend? = null // the device's backend, for the host's drop step
    }
}
