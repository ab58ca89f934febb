/*
 * Unit tests without Robolectric for the app's pure decision rules. They pin exact booleans,
 * formatted strings, fractions and config lines, and expect thrown exceptions for refused input,
 * so any change in these rules shows up as a precise failure.
 */
package com.normevan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionRulesTest {
    @Test fun recoveryTicketPermitsOneOwnerLocationAfterANewNetworkOnly() {
        val ticket = JBRecoveryTicket("Ann@Example.com", "CA", 4)
        // The ticket's mixed-case email still matches the lowercase one. Network 5 differs from
        // the ticket's 4, which this call needs.
        assertTrue(ticket.permits(true, true, "ann@example.com", "CA", 5, true, false))
        // Each row changes a single argument of the permitting call above; any one change is
        // enough to refuse.
        listOf(
            ticket.permits(false, true, "ann@example.com", "CA", 5, true, false), // auto-reconnect off
            ticket.permits(true, false, "ann@example.com", "CA", 5, true, false), // in background
            ticket.permits(true, true, "bob@example.com", "CA", 5, true, false),
            ticket.permits(true, true, null, "CA", 5, true, false),
            ticket.permits(true, true, "ann@example.com", "IN", 5, true, false),
            ticket.permits(true, true, "ann@example.com", "CA", 4, true, false), // same network
            ticket.permits(true, true, "ann@example.com", "CA", 5, false, false), // signed out
            ticket.permits(true, true, "ann@example.com", "CA", 5, true, true), // quota blocked
        ).forEach { assertFalse(it) }
    }

    @Test fun speedSummaryUsesMedianLatencyAndNeedsTwoSamples() {
        assertEquals(
            "VPN network\nDownload: 4.0 Mbps\nLatency: 12 ms (API HTTPS) • 2/3 requests\nSample: 2.00 MB",
            JBSpeedMetrics.Result(true, 2_000_000, 4_000, listOf(15, 10)).summary(),
        )
        assertEquals(
            "Direct network\nDownload: 0.5 Mbps\nLatency: Unavailable • 1/3 requests\nSample: 0.07 MB",
            JBSpeedMetrics.Result(false, 65_536, 1_000, listOf(7)).summary(),
        )
        // The sorted values are 10, 20, 30, so the median is the middle one, 20.
        assertEquals(20L, JBSpeedMetrics.medianMillis(listOf(30, 10, 20)))
    }

    @Test fun quotaResponseMustAddUp() {
        // The three numbers must add up: 300 + 700 = 1,000. Over-use, as in 1,500 against 1,000,
        // needs the third to be 0. Both the second and third may be null together, but not just
        // one of them.
        assertTrue(JBQuotaPolicy.valid(300, 1_000, 700))
        assertTrue(JBQuotaPolicy.valid(1_500, 1_000, 0))
        assertTrue(JBQuotaPolicy.valid(5, null, null))
        assertFalse(JBQuotaPolicy.valid(-1, 1_000, 1_001))
        assertFalse(JBQuotaPolicy.valid(5, null, 10))
        assertFalse(JBQuotaPolicy.valid(0, 0, 0))
        assertFalse(JBQuotaPolicy.valid(300, 1_000, null))
        assertFalse(JBQuotaPolicy.valid(300, 1_000, 600))
        // The fraction is capped at 1 for over-use, and a limit of 0 gives 0 rather than a
        // division by zero.
        assertEquals(1f, JBQuotaPolicy.usedFraction(1_500, 1_000))
        assertEquals(0f, JBQuotaPolicy.usedFraction(5, 0))
    }

    @Test fun configUsesServerDnsUnlessAValidOverrideAndClampsKeepalive() {
        // A 43-character base64 body followed by "=" has the shape of a WireGuard key.
        val key = "A".repeat(43) + "="
        val peer = ProvisionedPeer("p1", "10.9.0.2/32", key, "vpn.example:51820", listOf("0.0.0.0/0"), listOf("10.9.0.1"), 70_000)
        val config = WireGuardConfigBuilder.build(key, peer)
        assertTrue("DNS = 10.9.0.1\n" in config)
        // The keepalive of 70,000 is clamped to 65,535.
        assertTrue("PersistentKeepalive = 65535\n" in config)
        assertTrue("DNS = 1.1.1.1, 9.9.9.9\n" in WireGuardConfigBuilder.build(key, peer, listOf("1.1.1.1", "9.9.9.9")))
        // A private address, a duplicated address and an empty list are each refused as DNS
        // overrides.
        listOf(listOf("10.0.0.1"), listOf("1.1.1.1", "1.1.1.1"), emptyList()).forEach {
            assertThrows(IllegalArgumentException::class.java) { WireGuardConfigBuilder.build(key, peer, it) }
        }
    }
}
