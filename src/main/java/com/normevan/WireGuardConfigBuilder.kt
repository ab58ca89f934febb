/*
 * Turns a device private key and a provisioned peer into WireGuard configuration text. Every input
 * is checked with require first, so bad data throws IllegalArgumentException before any text is
 * built. DNS comes from the override when one is given and otherwise from the peer's list.
 */
package com.normevan

object WireGuardConfigBuilder {
    fun build(
        privateKeyBase64: String,
        peer: ProvisionedPeer,
        dnsOverride: List<String>? = null,
    ): String {
        // 44 characters is the Base64 length of a 32-byte key, and the same check applies to the
        // server key.
        require(privateKeyBase64.length == 44) { "Invalid device private key." }
        require(peer.assignedIp.isNotBlank()) { "Missing assigned client address." }
        require(peer.serverPublicKey.length == 44) { "Invalid server public key." }
        require(peer.endpoint.isNotBlank()) { "Missing server endpoint." }
        require(peer.allowedIps.isNotEmpty()) { "Missing allowed IP routes." }
        // Peer DNS entries are validated even when an override is given, because this mapping runs
        // first.
        val fallbackDns = peer.dns.map { dns ->
            require(dns.isNotBlank()) { "Invalid DNS configuration." }
            dns
        }
        val dns = dnsOverride ?: fallbackDns
        require(dns.isNotEmpty()) { "Missing DNS configuration." }
        if (dnsOverride != null) {
            require(dns.size in 1..2 && dns.distinct().size == dns.size && dns.all(JBDnsPolicy::isPublicIpv4)) {
                "Invalid custom DNS configuration."
            }
        }
        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKeyBase64")
            appendLine("Address = ${peer.assignedIp}")
            appendLine("DNS = ${dns.joinToString(", ")}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${peer.serverPublicKey}")
            appendLine("Endpoint = ${peer.endpoint}")
            appendLine("AllowedIPs = ${peer.allowedIps.joinToString(", ")}")
            // The keepalive is clamped into range, so 70000 becomes 65535 and -5 becomes 0.
            appendLine("PersistentKeepalive = ${peer.persistentKeepalive.coerceIn(0, 65535)}")
        }
    }
}
