/*
 * Covers Advanced settings, the Support and Future services screens, and app-open ad behaviour
 * through AppDriver. It checks the results in SharedPreferences, stored VPN configs, and
 * Robolectric's package manager, looper and log shadows. host.vpn.alwaysOn and host.apps set the
 * simulated device state and are cleared after each test. The last test skips the UI: it calls
 * GuidedSetupConsentResult, GuidedSetupServerRefresh and GuidedSetupRecompose directly with
 * hand-made Compose state, then reads back what they wrote.
 */
package com.normevan

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import host.AppDriver
import host.LocalApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

// Advanced settings, support/future screens, app-open ad tests, guided-setup leftovers.
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = LocalApi.reset()

    @After fun tearDown() { System.clearProperty("host.vpn.alwaysOn"); System.clearProperty("host.apps") }

    private fun AppDriver.sees(vararg texts: String) = apply { val s = screen(); texts.forEach { assertTrue("'$it' not shown:\n$s", it in s) } }

    /**
     * Signs up, taps CONNECT, accepts the disclosure and grants VPN consent, so the test ends up
     * connected.
     */
    private fun AppDriver.connect() = tap("Sign in").type("Email", "ann@example.com").type("Password", "secret123")
        .tap("Create account").tap("CONNECT").tap("Accept and connect").answerVpnConsent(true)

    /**
     * index is zero-based among the toggleable nodes in tree order. The node is scrolled into view
     * before the click, and settle() runs afterwards.
     */
    private fun AppDriver.toggle(index: Int): AppDriver {
        rule.onAllNodes(isToggleable())[index].apply { performScrollTo() }.performClick()
        return settle()
    }

    private fun prefs(app: AppDriver, name: String) = app.activity.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test fun advancedAutoReconnectSavedAsAutoReconnect() {
        // toggle(0) is the switch stored as auto_reconnect in jb_connection.
        val app = AppDriver(rule).launch().tap("Settings").tap("Advanced").toggle(0)
        assertTrue(prefs(app, "jb_connection").getBoolean("auto_reconnect", false))
        // After restart the switch must show as on again, read back from the saved preference.
        app.restart().tap("Settings").tap("Advanced")
        rule.onAllNodes(isToggleable())[0].assertIsOn()
    }

    @Test fun advancedCustomDnsRefusedThenValidOneUsedInConnectConfig() {
        val app = AppDriver(rule).launch().tap("Settings").tap("Advanced").tap("Custom")
        app.type("Custom DNS addresses", "10.0.0.1").tap("Save DNS").sees("Enter one or two distinct public IPv4 DNS addresses.")
        // A refused save writes nothing; the mode key stays absent.
        assertFalse(prefs(app, "jb_dns_policy_v2").contains("mode"))
        app.type("Custom DNS addresses", "8.8.8.8, 9.9.9.9").tap("Save DNS").sees("DNS preference saved.")
        app.tap("Home").connect().sees("Connected to Canada")
        assertTrue(SessionStore.loadVpnConfig(app.activity, "ann@example.com")!!.contains("DNS = 8.8.8.8, 9.9.9.9"))
    }

    @Test fun advancedSplitTunnellingSavedAndAnAppThatWentAwayRefused() {
        System.setProperty("host.apps", "Maps,Notes")
        val pm = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
        val app = AppDriver(rule).launch().tap("Settings").tap("Advanced").tap("Select apps to exclude")
        app.sees("Maps", "Notes")
        // toggle(1) is the Maps switch, as the saved set asserted next shows.
        app.toggle(1).tap("Save app selection").sees("Split tunneling saved.")
        assertEquals(setOf("com.example.maps"), prefs(app, "jb_split_v2").getStringSet("excluded", null))
        // Notes is selected and then uninstalled before saving, so the save is refused.
        app.toggle(2)
        pm.removePackage("com.example.notes")
        app.tap("Save app selection").sees("Selected app is no longer available.")
        // Removing the app already saved as excluded makes the next connect fail with the
        // split-tunneling message.
        pm.removePackage("com.example.maps")
        app.tap("Home").connect().sees("Connection failed: Split tunneling selection changed. Review selected apps in Advanced settings.")
    }

    @Test fun advancedShowsSystemProtectionAndRefusesChangesWhileConnected() {
        System.setProperty("host.vpn.alwaysOn", "true")
        val app = AppDriver(rule).launch().connect().tap("Settings").tap("Advanced")
        app.sees("Disconnect the VPN to change advanced settings.", "Always-on VPN: On", "Block connections without VPN: Off")
        // While connected the switch cannot be turned on, and nothing is written to
        // auto_reconnect.
        app.toggle(0)
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        assertFalse(prefs(app, "jb_connection").contains("auto_reconnect"))
    }

    @Test fun supportAndFutureScreensOpenAndNavigateBack() {
        val app = AppDriver(rule).launch().tap("Settings").tap("Support")
        app.sees("tap Repair connection").tap("Back to settings").sees("Check for updates")
        app.tap("Future services").sees("Planned for the future", "Multi-hop VPN").tap("Browse all countries").sees("Sign in to see the VPN servers")
        app.tap("Settings").tap("Future services").tap("JB Pocket VPN").sees("Your VPN is off")
    }

    @Test fun appOpenAdTestsOffSoStartupContinuesAtOnce() {
        val app = AppDriver(rule).launch()
        app.sees("Your VPN is off")
        app.controller.pause().stop()
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS) // past the 10 s a return from background needs
        app.controller.restart().start().resume()
        // An empty log tag and no last_shown entry show that the app-open ad path never ran.
        app.settle().sees("Your VPN is off")
        assertTrue(ShadowLog.getLogsForTag("JBAppOpenTest").isEmpty())
        assertFalse(prefs(app, "jb_qa_open_ads").contains("last_shown"))
    }

    @Test fun guidedSetupLeftoversRunThroughTheirFunctions() = runBlocking {
        LocalApi.start()
        // Clears the static instance field so getInstance builds a fresh tunnel for this test's
        // context.
        WireGuardTunnel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val tunnel = WireGuardTunnel.getInstance(context)
        // The test keeps these state holders, so after each call it can read what the guided-setup
        // code wrote into them.
        val help = mutableStateOf(""); val message = mutableStateOf(""); val pending = mutableStateOf(true); val counter = mutableIntStateOf(0)
        val config = "[Interface]\nPrivateKey = ${KeyPair().privateKey.toBase64()}\nAddress = 10.9.0.2/32\nDNS = 10.9.0.1\n\n" +
            "[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\nEndpoint = ${LocalApi.ENDPOINT}\nAllowedIPs = 0.0.0.0/0\n"
        // coroutineScope returns only after every coroutine launched in it has finished, so the
        // assertions see the final state.
        suspend fun consent(code: Int) = coroutineScope {
            GuidedSetupConsentResult(this, mutableStateOf(true), mutableStateOf(0), mutableStateOf(false), mutableStateOf(""), message,
                mutableStateOf(false), mutableStateOf(config), mutableStateOf(""), mutableStateOf(0), mutableStateOf(0L), counter,
                mutableStateOf(0L), mutableStateOf(0L), pending, mutableStateOf(WireGuardTunnel.Traffic(0, 0)), context, tunnel,
                mutableStateOf(null), mutableStateOf(null), help, mutableIntStateOf(0), mutableIntStateOf(0))(ActivityResult(code, null))
        }
        consent(Activity.RESULT_CANCELED)
        assertEquals("VPN permission was not granted.", help.value)
        // pending is set to true again before the second consent result is delivered.
        pending.value = true
        // With a null prepare result, VpnService.prepare reports that permission is already
        // granted.
        ShadowVpnService.setPrepareResult(null)
        consent(Activity.RESULT_OK)
        // A granted consent brings the tunnel up, clears help and increments counter from 0 to 1.
        assertEquals(listOf("Connected", "", Tunnel.State.UP, 1), listOf(message.value, help.value, tunnel.state(), counter.intValue))

        val server = mutableStateOf<ServerPayload?>(null); val unread = mutableStateOf(3); val status = mutableStateOf("")
        val authRequired = mutableStateOf(true); var updated = 0
        suspend fun refresh() = coroutineScope {
            GuidedSetupServerRefresh("Home", unread, mutableStateOf("3 new"), status, "Ready", { updated++ }, this, server,
                mutableStateOf(false), authRequired)()
        }
        // While auth is required nothing is fetched and the update callback is not called; unread
        // drops to 0 and the status becomes "Ready".
        refresh()
        assertEquals(listOf(null, 0, 0, "Ready"), listOf(server.value, updated, unread.value, status.value))
        authRequired.value = false
        refresh()
        // Without the auth requirement the server is loaded from LocalApi and the callback runs
        // once.
        assertEquals(listOf(ServerPayload("Canada · Toronto", "CA", "online"), 1), listOf(server.value, updated))

        var next = 0
        // The composable class is invoked directly with currentComposer and 0 as its changed
        // flags, inside a bare ComponentActivity.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            GuidedSetupRecompose(true, false, true, "Import", AuthClient.Usage(5_000_000, null, null, true, ""), false,
                WireGuardTunnel.Traffic(20, 10), "Working", false, null, "Guide ready", "Allow the VPN", true, "Canada · Toronto", 1,
                {}, { next++ }, {}, {}, {}, {}, {}, {}, {}, 0, 0, 0)(currentComposer, 0)
        }
        // 5,000,000 bytes of usage shows as 5 MB, and the session traffic of 20 + 10 shows as 30
        // bytes.
        rule.onNodeWithText("Used today: 5 MB • 30 bytes this session").assertExists()
        // The step index 1 passed above is shown as "Step 2".
        rule.onNodeWithText("Step 2 • Canada · Toronto").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.waitForIdle()
        // The Next click reached the second lambda argument, the only one that increments next.
        assertEquals(1, next)
    }
}
