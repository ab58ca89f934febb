/*
 * Runs the connect, disconnect, repair, auto-reconnect, usage and speed-test flows end to end.
 * AppDriver taps the UI while LocalApi records every request. The tests then check the WireGuard
 * tunnel state, the public keys sent to /v1/peers and the stored configs. AccountFixture supplies
 * a saved account (ann) and connect readiness, and connected() combines both with a Connect tap.
 * host.quota.bytes changes the quota the local host reports and is cleared after each test. The
 * route-change test changes network capabilities from a background thread.
 */
package com.normevan

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.wireguard.android.backend.Tunnel
import host.AppDriver
import host.LocalApi
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectionJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx get() = AccountFixture.ctx
    private val ann = AccountFixture.ANN
    /**
     * This is a getter, so each read calls getInstance again instead of keeping a reference taken
     * when the class was built.
     */
    private val tunnel get() = WireGuardTunnel.getInstance(ctx)

    @Before fun setUp() = LocalApi.reset()

    @After fun tearDown() { System.clearProperty("host.quota.bytes") }

    /**
     * Lists the public_key of every /v1/peers request in the order sent. The !! requires each of
     * these requests to carry a body.
     */
    private fun peerKeys() = LocalApi.requests.filter { it.path == "/v1/peers" }.map { it.body!!.getString("public_key") }

    /**
     * The Disconnect assertion makes a failed connect stop the test here, rather than in a later,
     * less clear assertion.
     */
    private fun connected(): AppDriver {
        AccountFixture.saved(ann)
        AccountFixture.readyToConnect()
        return AppDriver(rule).launch().tap("Connect VPN").also { assertTrue(it.has("Disconnect VPN")) }
    }

    @Test fun connectSignedOutGoesToAccountThenDisclosureConsentAndTunnel() {
        val app = AppDriver(rule).launch().tap("Connect VPN")
        // A Password field on screen shows that Connect sent the signed-out user to the account
        // screen.
        assertTrue(app.has("Password"))
        app.type("Email", ann).type("Password", AccountFixture.PW).tap("Create account").tap("Connect VPN")
        assertTrue(app.has("VPN connection disclosure"))
        app.tap("Accept and connect").answerVpnConsent(true)
        assertTrue(app.has("Connected to Canada. Checking internet…"))
        assertTrue(app.has("Disconnect VPN"))
        assertEquals(Tunnel.State.UP, tunnel.state())
        // Exactly one peer registration was made, and it used the device key now stored for ann.
        assertEquals(listOf(DeviceWireGuardKeys.getExisting(ctx, ann)!!.publicKeyBase64), peerKeys())
        assertTrue(SessionStore.loadVpnConfig(ctx, ann)!!.contains("Endpoint = ${LocalApi.ENDPOINT}"))
        // Accepting the disclosure is saved, under jb_vpn_privacy, as vpn_disclosure_accepted.
        assertTrue(ctx.getSharedPreferences("jb_vpn_privacy", 0).getBoolean("vpn_disclosure_accepted", false))
    }

    @Test fun connectReplacesKeyRegisteredToAnotherAccount() {
        val bob = AccountFixture.account("bob@example.com")
        AccountFixture.saved(ann)
        AccountFixture.readyToConnect()
        val taken = DeviceWireGuardKeys.getOrCreate(ctx, ann).publicKeyBase64
        // Ann's device key is first registered under bob's account, so ann's connect finds the key
        // already taken.
        AuthClient.provisionPeer(API_BASE_URL, bob.access, taken, "CA").getOrThrow()
        val app = AppDriver(rule).launch().tap("Connect VPN")
        assertTrue(app.has("Connected to Canada. Checking internet…"))
        val keys = peerKeys()
        // The first two peer requests carry the taken key. The third carries a new key, and that
        // key is now ann's stored key.
        assertEquals(listOf(taken, taken), keys.take(2))
        assertNotEquals(taken, keys[2])
        assertEquals(keys[2], DeviceWireGuardKeys.getExisting(ctx, ann)!!.publicKeyBase64)
    }

    @Test fun disconnectFromHome() {
        val app = connected().tap("Disconnect VPN")
        assertTrue(app.has("VPN disconnected."))
        assertTrue(app.has("Your VPN is off"))
        assertEquals(Tunnel.State.DOWN, tunnel.state())
    }

    @Test fun connectionWatchStatusBannerRefreshAndRepair() {
        val app = connected()
        assertTrue(app.has("Registered: yes • Peer installed: yes"))
        // Matches any relative time ending in "s ago", whatever the number of seconds.
        assertTrue(app.has("s ago"))
        assertTrue(app.has("Server handshake confirmed"))
        assertTrue(app.has("Received "))
        app.tap("Servers")
        assertTrue(app.has("VPN connected • internet verified"))
        app.tap("Details")
        // Let the connect's network change pass; the watch's next own check is 3 s (device clock) away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        app.settle()
        // A one-byte quota is used up at once, which produces the quota-blocked status.
        System.setProperty("host.quota.bytes", "1")
        app.tap("Refresh status")
        assertTrue(app.has("Quota blocked: traffic is paused until the daily reset."))
        assertTrue(app.has("Daily data limit reached"))
        app.tap("Repair connection")
        // Repair registers a second peer, giving two /v1/peers requests in total.
        assertEquals(2, peerKeys().size)
        assertTrue(app.has("Connected to Canada. Checking internet…"))
        assertEquals(Tunnel.State.UP, tunnel.state())
    }

    @Test fun networkChangeReconnectsThroughRecoveryTicketWhenEnabled() {
        // commit() writes synchronously, so the flag is stored before the app launches and reads
        // it.
        ctx.getSharedPreferences("jb_connection", 0).edit().putBoolean("auto_reconnect", true).commit()
        val app = connected()
        app.drop()
        // After drop(), a second peer registration and an UP tunnel show that the reconnect went
        // through.
        assertEquals(2, peerKeys().size)
        assertEquals(Tunnel.State.UP, tunnel.state())
        assertTrue(app.has("Disconnect VPN"))
    }

    @Test fun usageShownRefreshedAndFailedRefreshShown() {
        AccountFixture.saved(ann)
        val app = AppDriver(rule).launch()
        assertTrue(app.has("Limit: 1073.7 MB • Remaining: 1073.7 MB"))
        System.setProperty("host.quota.bytes", "5000000")
        app.tap("Refresh usage")
        // The label divides bytes by 1,000,000: 5000000 becomes "5.0 MB".
        assertTrue(app.has("Limit: 5.0 MB • Remaining: 5.0 MB"))
        LocalApi.expireTokens()
        app.tap("Refresh usage")
        assertTrue(app.has("Usage could not be refreshed."))
        assertTrue(app.has("Limit: 5.0 MB"))
    }

    @Test fun speedTestFromHomeShowsSummary() {
        val app = AppDriver(rule).launch().tap("Run speed & latency test")
        assertTrue(app.has("Direct network"))
        assertTrue(app.has("Download: "))
        assertTrue(app.has("• 3/3 requests"))
        assertTrue(app.has("Sample: 2.00 MB"))
        // The 2,000,000-byte download request matches the "Sample: 2.00 MB" line checked above.
        assertTrue(LocalApi.requests.any { it.host == "speed.cloudflare.com" && it.query["bytes"] == "2000000" })
    }

    @Test fun speedTestReportsRouteChangeDuringTest() {
        val app = AppDriver(rule).launch()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        // Another VPN takes the route as soon as the first latency probe reaches the server.
        val route = thread {
            // The 20 s limit ends the thread even if /health is never requested, so join() below
            // cannot hang.
            val end = System.currentTimeMillis() + 20_000
            while (LocalApi.requests.none { it.path == "/health" } && System.currentTimeMillis() < end) Thread.onSpinWait()
            // Once the first /health probe is recorded, the active network reports a VPN
            // transport.
            shadowOf(cm).setNetworkCapabilities(network, vpn)
        }
        app.tap("Run speed & latency test")
        // join() makes sure the capability change happened before the result is checked.
        route.join()
        assertTrue(app.has("Speed test failed: VPN route changed."))
    }
}
