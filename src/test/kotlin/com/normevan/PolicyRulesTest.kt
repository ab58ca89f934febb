/*
 * Checks the custom-DNS and split-tunnel input rules through the exact IllegalArgumentException
 * messages they produce, which the refused helper extracts.
 */
package com.normevan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

// The DNS and split-tunnel rules the Advanced tab and the connect's config rest on.
class PolicyRulesTest {
    /**
     * assertThrows fails if the block throws nothing or a different exception type; otherwise the
     * helper returns the message.
     */
    private fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }.message

    @Test fun customDnsTakesOneOrTwoDistinctPublicIpv4Addresses() {
        // Spaces around the addresses and the comma are trimmed.
        assertEquals(listOf("8.8.8.8", "9.9.9.9"), JBDnsPolicy.resolve(JBDnsPolicy.CUSTOM, " 8.8.8.8 , 9.9.9.9"))
        listOf("", "10.0.0.1", "127.0.0.1", "100.64.0.1", "169.254.1.1", "172.16.0.1", "192.168.1.1", "192.0.2.1", "198.18.0.1",
            "203.0.113.5", "224.0.0.1", "0.1.2.3", "8.8.8", "8.8.8.256", "dns.google", "1.1.1.1, 1.1.1.1", "1.1.1.1, 8.8.8.8, 9.9.9.9",
        ).forEach { custom ->
            assertEquals(custom, "Enter one or two distinct public IPv4 DNS addresses.", refused { JBDnsPolicy.resolve(JBDnsPolicy.CUSTOM, custom) })
        }
        // In SERVER mode the custom text is ignored and the result is null.
        assertEquals(null, JBDnsPolicy.resolve(JBDnsPolicy.SERVER, "10.0.0.1"))
    }

    @Test fun splitSelectionRefusesThisAppBadNamesAndTooManyApps() {
        // A selection that is a prefix of the own package, as here, is refused too.
        assertEquals("JB Pocket VPN must stay inside its own tunnel.", refused { JBSplitPolicy.validate(setOf("com.normevan"), "com.normevan.dev") })
        assertEquals("JB Pocket VPN must stay inside its own tunnel.", refused { JBSplitPolicy.validate(setOf("org.own.app"), "org.own.app") })
        listOf("maps", "com.1maps", "com..maps", "com.maps;x").forEach { assertEquals(it, "Invalid app selection.", refused { JBSplitPolicy.validate(setOf(it), "org.own") }) }
        // The range 0..100 holds 101 apps, one over the limit of 100.
        assertEquals("Select no more than 100 apps.", refused { JBSplitPolicy.validate((0..100).map { "com.app$it" }.toSet(), "org.own") })
    }

    @Test fun splitExclusionsGoIntoTheInterfaceAndServerRulesAreRefused() {
        val config = "[Interface]\nAddress = 10.9.0.2/32\n\n[Peer]\nAllowedIPs = 0.0.0.0/0"
        // The exclusions are sorted and inserted directly after the [Interface] line.
        assertEquals("[Interface]\nExcludedApplications = com.a.maps, com.b.notes\nAddress = 10.9.0.2/32\n\n[Peer]\nAllowedIPs = 0.0.0.0/0",
            JBSplitPolicy.apply(config, setOf("com.b.notes", "com.a.maps"), "org.own"))
        // A per-app key already in the server text is refused, even when nothing is selected.
        assertEquals("Unexpected per-app routing in server configuration.",
            refused { JBSplitPolicy.apply("$config\nincludedApplications = com.x.y", emptySet(), "org.own") })
    }
}
