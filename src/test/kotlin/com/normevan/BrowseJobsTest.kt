/*
 * Drives the Compose app under Robolectric through the browse screens. Each test launches an
 * AppDriver, taps labels and checks the rendered screen text. Some tests also go past the UI: they
 * read SharedPreferences, use the saved session token to call the payments API directly, or count
 * and inspect LocalApi.requests. The host.* system properties change what the local host answers
 * for IP country and the update feed, and tearDown clears them so no setting leaks into a later
 * test.
 */
package com.normevan

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import host.AppDriver
import host.LocalApi
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Servers, profiles, plans, IP location, rewards, settings.
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    /**
     * The rule launches no activity itself, so each test starts its own through
     * AppDriver(rule).launch().
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * LocalApi is reset before every test. The exact request counts and host lists asserted below
     * rely on nothing carrying over from an earlier test.
     */
    @Before fun setUp() = LocalApi.reset()

    /**
     * This runs even when a test fails, so a property set by the IP or update test cannot change
     * the next test's results.
     */
    @After fun tearDown() { listOf("host.ip.country", "host.update").forEach(System::clearProperty) }

    /**
     * Takes one screen() snapshot and checks each text as a substring, so "Public IP: 127.0.0."
     * matches any address with that prefix. The failure message includes the whole screen dump.
     */
    private fun AppDriver.sees(vararg texts: String) = apply { val s = screen(); texts.forEach { assertTrue("'$it' not shown:\n$s", it in s) } }

    /**
     * Returns the driver from the last tap, so a test can keep chaining calls after signing up.
     */
    private fun AppDriver.signUp(email: String = "ann@example.com") =
        tap("Sign in").type("Email", email).type("Password", "secret123").tap("Create account")

    /**
     * Use this when several clickable nodes share a label: index is zero-based in onAllNodes
     * order. The node is scrolled to before the click, and settle() runs afterwards so the next
     * assertion sees the updated screen.
     */
    private fun AppDriver.tapNth(label: String, index: Int): AppDriver {
        rule.onAllNodes(hasText(label) and hasClickAction())[index].apply { performScrollTo() }.performClick()
        return settle()
    }

    @Test fun serversPromptSignInThenPickIndiaWhileDisconnected() {
        val app = AppDriver(rule).launch().tap("Servers")
        app.sees("Sign in to see the VPN servers available to your account.")
        // Index 1 picks the second clickable "Sign in" node, because an earlier node in the tree
        // has the same label.
        app.tapNth("Sign in", 1).sees("Create account") // the prompt's own button
        // After the account is created the app leaves the Servers tab, so the test taps Servers
        // again to return.
        app.type("Email", "ann@example.com").type("Password", "secret123").tap("Create account").tap("Servers")
        app.sees("Canada · Toronto", "India · Mumbai", "Status: online", "Selected • Go to Connect", "API online")
        // Selecting a location while disconnected only records the choice; the message tells the
        // user to tap Connect.
        app.tap("Select location").sees("India selected. Tap Connect.", "Location: India")
    }

    @Test fun profilesPinKeptInPreferencesAndSavedLocationUsed() {
        var app = AppDriver(rule).launch().tap("Profiles")
        app.sees("Saved locations", "Canada", "India", "Quick connect")
        app.tap("Pin as favorite").sees("Remove pinned profile", "Pinned profile")
        // getBoolean defaults to false here, so the check passes only if true was actually stored.
        val prefs = app.activity.getSharedPreferences("jb_pocket_vpn_profiles", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("primary_pinned", false))
        // The activity is taken through pause, stop and destroy, and a new driver is launched. The
        // pinned state seen next must therefore come from storage, not from memory.
        app.controller.pause().stop().destroy()
        app = AppDriver(rule).launch().tap("Profiles")
        app.sees("Remove pinned profile")
        app.tap("Remove pinned profile").sees("Pin as favorite")
        // The default is true this time, so a missing key would also fail; an explicit false must
        // be stored.
        assertFalse(prefs.getBoolean("primary_pinned", true))
        app.tap("Use location").sees("Saved location selected. Tap Connect to check server availability.", "Location: India")
    }

    @Test fun plansPaymentUnavailableAndOrderHistoryVerifyClaimRecover() {
        val app = AppDriver(rule).launch().signUp()
        // Another client of the same account opens an order; the app's own purchase is switched off.
        val token = SessionStore.load(app.activity)!!.access
        // 9_900 paise is ₹99, which is the amount the order-history row shows below.
        val ref = ApiHttp.json("$API_BASE_URL/v1/payments/upi/create", "POST", token,
            JSONObject().put("plan_code", "monthly").put("expected_amount_paise", 9_900)).getString("order_ref")
        app.tap("Plans").sees("Free plan", "half_yearly", "₹499 • up to 3 users", "Payment unavailable")
        app.tap("Payment unavailable").sees("Could not complete: Direct UPI checkout is unavailable for this plan.")
        // Only the direct call above hit upi/create; tapping "Payment unavailable" sent no create
        // request.
        assertEquals(1, LocalApi.requests.count { it.path == "/v1/payments/upi/create" })
        app.tap("Order history").sees("$ref • monthly • ₹99 • created", "Select an order to check its status.")
        app.tap("Check status").sees("Order $ref created. Pay, then enter the 12-digit UTR.")
        app.type("12-digit UTR", "123456789012").tap("Submit UTR")
        app.sees("Payment claim received. Waiting for bank verification.")
        // Reads the body of the last claim request to confirm the typed UTR was sent as
        // claimed_utr.
        assertEquals("123456789012", LocalApi.requests.last { it.path == "/v1/payments/upi/claim" }.body?.getString("claimed_utr"))
        // Recovering by order reference brings back the pending claim together with the UTR it
        // received.
        app.type("Order reference", ref).tap("Recover order")
        app.sees("Payment claim received. Waiting for bank verification. Reference 123456789012 received")
    }

    @Test fun ipLocationShownThenFailedLookupAfterEveryService() {
        val app = AppDriver(rule).launch().tap("Check IP location")
        app.sees("Public IP: 127.0.0.", "Country: IN", "Source: Cloudflare")
        System.setProperty("host.ip.country", "")
        // Clearing the requests leaves only the retry's lookups for the host-order assertion
        // below.
        LocalApi.requests.clear()
        app.tap("Check again").sees("IP lookup failed: ipwho.is answer incomplete.")
        // The hosts are tried in this order, and the error message names ipwho.is, the last one
        // tried.
        assertEquals(listOf("www.cloudflare.com", "ipinfo.io", "ipwho.is"), LocalApi.requests.map { it.host })
    }

    @Test fun rewardsProgressLabelsAndAdSwitchedOff() {
        val app = AppDriver(rule).launch().tap("Settings").tap("Rewards")
        app.sees("Sign in to earn bonus data.", "Sign in to watch reward ads")
        app.signUp().tap("Rewards").sees("Bonus earned: 0 MB", "Rewarded ads: not enabled", "Rewarded ads • Coming soon")
        app.tap("Rewarded ads • Coming soon").sees("Rewarded ads are not enabled yet.")
        // LocalApi keeps this flag across tests, so the finally block turns it off even when the
        // assertion fails.
        LocalApi.rewardsEnabled = true
        try {
            app.tap("Check reward availability").sees("Rewarded ads: enabled", "Watch ad • earn next +100 MB")
        } finally { LocalApi.rewardsEnabled = false }
    }

    @Test fun settingsShortcutsAndUpdateCheckOutcomes() {
        val app = AppDriver(rule).launch()
        // Each pair maps a settings shortcut to text expected on the screen it opens. The test
        // taps Settings before every shortcut so each one starts from the settings screen.
        listOf("Account" to "Create account", "Plans" to "Sign in to see your membership and plans.",
            "Rewards" to "Sign in to earn bonus data.", "IP location" to "Change location",
            "Servers" to "Sign in to see the VPN servers", "Future services" to "Planned for the future",
            "Advanced" to "Advanced settings", "Support" to "Back to settings",
        ).forEach { (shortcut, shown) -> app.tap("Settings").tap(shortcut).sees(shown) }
        app.tap("Settings")
        assertFalse(app.has("Privacy options")) // the consent service reports no privacy form required
        // Each feed value is set just before the tap that reads it. tearDown clears host.update
        // afterwards.
        listOf("none" to "No verified signed APK is published yet.", "43:2.0.8" to "You have the latest published version.",
            "44:2.0.9" to "Update available: 2.0.9").forEach { (feed, shown) ->
            System.setProperty("host.update", feed)
            app.tap("Check for updates").sees(shown)
        }
    }
}
