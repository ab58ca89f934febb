/*
 * Wraps a WireGuard GoBackend as a process-wide singleton that brings one fixed-name tunnel up or
 * down and reports its state, traffic counters and system protection flags. connect parses the
 * server text and rejects any app routing from the server. It then drops IPv6 routes when the
 * interface has no IPv6 address, passes the result through JBSplitPolicy.apply with the validated
 * exclusions, and reparses it. The reparsed config must pass its checks before the backend is
 * asked to go UP. The backend's onStateChange callback and every synchronized call write
 * observedState, while activeExclusions records the exclusion count only once UP is confirmed.
 */
package com.normevan

import android.content.Context
import android.os.Build
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import java.net.Inet4Address
import java.net.Inet6Address

class WireGuardTunnel private constructor(context: Context) {
    /**
     * Written both by backend callbacks outside the lock and by synchronized calls, so volatile
     * lets the unsynchronized getters see the latest value.
     */
    @Volatile private var observedState: Tunnel.State = Tunnel.State.DOWN
    /**
     * Set to the exclusion count only after UP is confirmed; a connect that does not reach UP sets
     * it to 0.
     */
    @Volatile private var activeExclusions: Int = 0

    fun excludedAppCount(): Int = activeExclusions
    fun lastKnownState(): Tunnel.State = observedState

    private val appContext = context.applicationContext
    private val backend = GoBackend(appContext)
    private val tunnel = object : Tunnel {
        override fun getName(): String = "JB-Pocket-VPN"
        override fun onStateChange(newState: Tunnel.State) {
            observedState = newState
        }
    }

    @Synchronized
    fun connect(clientConfig: String): Tunnel.State {
        require(clientConfig.isNotBlank()) { "The server did not provide a WireGuard configuration." }
        // This first parse of the raw server text only serves to reject server-supplied per-app
        // routing.
        val parsed = Config.parse(BufferedReader(StringReader(clientConfig)))
        require(
            parsed.`interface`.includedApplications.isEmpty() &&
                parsed.`interface`.excludedApplications.isEmpty(),
        ) { "Unexpected app routing in server configuration." }
        val excluded = JBSplitPreferences.validated(appContext)
        // IPv6 filtering runs on the server text before the local policy is added, so its
        // AllowedIPs rewrite sees only the server's lines.
        val stackedConfig = blockUnsupportedIpv6(clientConfig, parsed)
        val localConfig = JBSplitPolicy.apply(stackedConfig, excluded, appContext.packageName)
        // Reparsing the final text lets the checks below and the backend see exactly the config
        // that will be applied.
        val localParsed = Config.parse(BufferedReader(StringReader(localConfig)))
        val peer = localParsed.peers.singleOrNull()
            ?: throw IllegalArgumentException("The VPN configuration must have exactly one server.")
        require(
            peer.allowedIps.any {
                (it.address is Inet4Address) && it.mask == 0 && it.address.isAnyLocalAddress
            },
        ) { "The VPN server must provide a full IPv4 route." }
        require(localParsed.`interface`.dnsServers.isNotEmpty()) {
            "The VPN server did not supply a DNS resolver."
        }
        // Compared as sets, so order and duplicates in the excluded list don't matter.
        require(
            localParsed.`interface`.includedApplications.isEmpty() &&
                localParsed.`interface`.excludedApplications.toSet() == excluded,
        ) { "Unexpected per-app routing policy." }
        val state = backend.setState(tunnel, Tunnel.State.UP, localParsed)
        observedState = state
        activeExclusions = if (state == Tunnel.State.UP) excluded.size else 0
        return state
    }

    // Strips IPv6 entries from AllowedIPs when the interface has no IPv6 address.
    private fun blockUnsupportedIpv6(
        clientConfig: String,
        parsed: Config,
    ): String {
        // Each early return leaves the text untouched; a config without exactly one peer is left
        // for connect to reject.
        if (parsed.`interface`.addresses.any { it.address is Inet6Address }) return clientConfig
        val peer = parsed.peers.singleOrNull() ?: return clientConfig
        if (peer.allowedIps.none { it.address is Inet6Address }) return clientConfig
        require(parsed.`interface`.dnsServers.none { it is Inet6Address }) {
            "Server offered IPv6 DNS without an IPv6 tunnel address."
        }
        var replaced = false
        val filtered = clientConfig.lineSequence().map { line ->
            val key = line.substringBefore('=').trim()
            // Keys are compared case-insensitively after trimming, so "allowedips = ..." is also
            // rewritten.
            if (!key.equals("AllowedIPs", ignoreCase = true) || !line.contains('=')) {
                line
            } else {
                val values = line.substringAfter('=').split(',').map { it.trim() }
                val nonEmpty = values.filter { it.isNotEmpty() }
                val ipv4 = nonEmpty.filterNot { it.contains(':') }
                require("0.0.0.0/0" in ipv4) {
                    "Cannot safely block IPv6 without a default IPv4 VPN route."
                }
                if (ipv4.size == nonEmpty.size) return@map line
                replaced = true
                "AllowedIPs = ${ipv4.joinToString(", ")}"
            }
        }.joinToString("\n")
        // The peer had IPv6 routes, so at least one line must have been rewritten; lines are
        // rejoined with "\n", so CRLF endings become LF.
        require(replaced) { "Could not safely remove unsupported IPv6 routes." }
        return filtered
    }

    @Synchronized
    fun disconnect(): Tunnel.State {
        // A null config is passed when requesting DOWN.
        val state = backend.setState(tunnel, Tunnel.State.DOWN, null)
        observedState = state
        // If the backend does not reach DOWN, the previous exclusion count is kept.
        if (state == Tunnel.State.DOWN) activeExclusions = 0
        return state
    }

    @Synchronized
    fun state(): Tunnel.State {
        val state = backend.getState(tunnel)
        observedState = state
        return state
    }

    data class SystemProtection(val alwaysOn: Boolean?, val lockdown: Boolean?)
    data class Traffic(val receivedBytes: Long, val sentBytes: Long)

    @Synchronized
    fun systemProtection(): SystemProtection {
        /**
         * Below Android 10 or when the tunnel is not UP, both flags are null; otherwise
         * runCatching turns a failure of either flag into null independently.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || backend.getState(tunnel) != Tunnel.State.UP) {
            return SystemProtection(null, null)
        }
        return SystemProtection(
            runCatching { backend.isAlwaysOn }.getOrNull(),
            runCatching { backend.isLockdownEnabled }.getOrNull(),
        )
    }

    @Synchronized
    fun traffic(): Traffic {
        // Throws IllegalStateException instead of reading statistics from an inactive tunnel.
        check(backend.getState(tunnel) == Tunnel.State.UP) { "Tunnel is not active" }
        val statistics = backend.getStatistics(tunnel)
        return Traffic(statistics.totalRx(), statistics.totalTx())
    }

    companion object {
        @Volatile private var instance: WireGuardTunnel? = null

        /**
         * Double-checked locking on the volatile field; only the application context is kept.
         */
        fun getInstance(context: Context): WireGuardTunnel = instance ?: synchronized(this) {
            instance ?: WireGuardTunnel(context.applicationContext).also { instance = it }
        }
    }
}
