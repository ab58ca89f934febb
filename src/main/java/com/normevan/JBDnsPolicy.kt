/*
 * Maps a stored DNS mode name to the resolver addresses to use, validating user-entered custom
 * servers. It also reports which modes filter threats and whether an address is a public IPv4
 * address.
 */
package com.normevan

internal object JBDnsPolicy {
    const val SERVER = "server"
    const val CLOUDFLARE = "cloudflare"
    const val QUAD9 = "quad9"
    const val CLOUDFLARE_SECURITY = "cloudflare_security"
    const val CUSTOM = "custom"

    /**
     * SERVER yields null, which callers can tell apart from any address list.
     */
    fun resolve(mode: String, custom: String): List<String>? =
        when (mode) {
            SERVER -> null
            CLOUDFLARE -> listOf("1.1.1.1", "1.0.0.1")
            QUAD9 -> listOf("9.9.9.9")
            CLOUDFLARE_SECURITY -> listOf("1.1.1.2", "1.0.0.2")
            CUSTOM -> custom.split(',').map(String::trim).also { addresses ->
                require(addresses.size in 1..2 && addresses.distinct().size == addresses.size && addresses.all(::isPublicIpv4)) { "Enter one or two distinct public IPv4 DNS addresses." }
            }
            else -> error("Unknown DNS mode.")
        }

    fun isThreatFiltering(mode: String): Boolean =
        mode in setOf(QUAD9, CLOUDFLARE_SECURITY)

    fun isPublicIpv4(value: String): Boolean {
        val octets = value.split('.')
        if (octets.size != 4 || octets.any { !Regex("[0-9]{1,3}").matches(it) }) return false
        val numbers = octets.map { octet ->
            val parsed = octet.toIntOrNull() ?: return false
            if (parsed !in 0..255) return false
            parsed
        }
        val a = numbers[0]
        val b = numbers[1]
        val c = numbers[2]
        // Rejects 0 and 224 upward, plus 10/8, 127/8, 100.64/10, 169.254/16, 172.16/12, all of
        // 192.0.x.x, 192.168/16, 192.88.99/24, 198.18/15, 198.51.100/24 and 203.0.113/24.
        return a in 1..223 && a !in listOf(10, 127) && !(a == 100 && b in 64..127) && !(a == 169 && b == 254) && !(a == 172 && b in 16..31) && !(a == 192 && (b == 0 || b == 168 || (b == 88 && c == 99))) && !(a == 198 && (b in 18..19 || (b == 51 && c == 100))) && !(a == 203 && b == 0 && c == 113)
    }
}
