/*
 * Robolectric Compose tests drive the whole app through AppDriver against LocalApi. They cover
 * startup failure, sign-in errors and password reset, sessions the device cannot save, Google
 * sign-in callbacks, token renewal, expired or disabled accounts, and signing out around a VPN
 * connect. AccountFixture creates accounts and saved sessions and marks the device ready to
 * connect, and setUp resets LocalApi so no test inherits another's accounts. Some tests hold a
 * lock the app also takes, so background work waits while an intermediate screen is checked.
 */
package com.normevan

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import host.AppDriver
import host.FakeAndroidKeyStore
import host.LocalApi
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

// Accounts and device state the job tests start from (shared with ConnectionJobsTest).
internal object AccountFixture {
    const val ANN = "ann@example.com"
    const val PW = "secret123"
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Starts LocalApi, registers the account, then logs in; either step failing throws.
     */
    fun account(email: String): AccountSession {
        LocalApi.start()
        AuthClient.register(API_BASE_URL, email, PW).getOrThrow()
        return AuthClient.login(API_BASE_URL, email, PW).getOrThrow()
    }

    /**
     * Installs the fake keystore before saving so SessionStore can store the session.
     */
    fun saved(email: String) = account(email).also { FakeAndroidKeyStore.install(); SessionStore.save(ctx, it) }

    // The disclosure was accepted and Android's VPN consent given earlier.
    fun readyToConnect() {
        ctx.getSharedPreferences("jb_vpn_privacy", 0).edit().putBoolean("vpn_disclosure_accepted", true).commit()
        // A null prepare result means VPN consent is already granted, so connecting asks for
        // nothing.
        ShadowVpnService.setPrepareResult(null)
    }
}

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx get() = AccountFixture.ctx
    private val ann = AccountFixture.ANN

    @Before fun setUp() = LocalApi.reset()

    @Test fun startFailureShowsRetryThenHome() {
        // An Int under the email key makes the startup read fail with the ClassCastException
        // asserted below.
        ctx.getSharedPreferences("jb_secure_session", 0).edit().putInt("email", 1).commit()
        // Holding the store keeps the startup load waiting while the first screen is read.
        val app = synchronized(SessionStore) {
            AppDriver(rule).start().also { assertTrue(it.has("Preparing your secure connection…")) }
        }.settle()
        assertTrue(app.has("Unable to initialize the app."))
        assertTrue(app.has("Startup error: ClassCastException"))
        // Removing the bad value lets Retry succeed and land on the home screen.
        ctx.getSharedPreferences("jb_secure_session", 0).edit().remove("email").commit()
        app.tap("Retry")
        assertTrue(app.has("Your VPN is off"))
        assertTrue(app.has("Connect VPN"))
    }

    @Test fun accountWrongPasswordResetThenSignIn() {
        AccountFixture.account(ann)
        val app = AppDriver(rule).launch().tap("Sign in").type("Email", ann).type("Password", "wrongpass")
        // Index 1 takes the second clickable node labelled Sign in, not the first one matched.
        val signIn = { rule.onAllNodes(hasText("Sign in") and hasClickAction())[1].performClick(); app.settle() }
        assertTrue(signIn().has("Incorrect email or password."))
        app.tap("Forgot password?")
        assertTrue(app.has("If that account exists, a reset email is on its way."))
        // Exactly one reset request, for ann, reached the server.
        assertEquals(listOf(ann), LocalApi.resetRequests)
        app.type("Password", AccountFixture.PW)
        assertTrue(signIn().has("Account ready. Tap Connect to activate WireGuard."))
        assertEquals(ann, SessionStore.load(ctx)?.email)
    }

    @Test fun signInWhenDeviceCannotSaveLastsThisSession() {
        val app = AppDriver(rule).launch().tap("Sign in").type("Email", ann).type("Password", AccountFixture.PW)
        // Without the AndroidKeyStore provider saving fails, so the session is kept only in
        // memory; the fake keystore is reinstalled right after the tap.
        Security.removeProvider("AndroidKeyStore")
        app.tap("Create account")
        FakeAndroidKeyStore.install()
        assertTrue(app.has("Signed in for this session. This device could not save your sign-in."))
        assertTrue(app.has(ann))
        assertNull(SessionStore.load(ctx))
    }

    @Test fun googleSignInNativeThenBrowserCallback() {
        val app = AppDriver(rule).launch().tap("Sign in").tap("Continue with Google")
        assertTrue(app.has("Account ready. Tap Connect to activate WireGuard."))
        assertEquals("google.user@example.com", SessionStore.load(ctx)?.email)
        app.browserSignIn("bob@example.com")
        assertTrue(app.has("bob@example.com"))
        assertEquals("bob@example.com", SessionStore.load(ctx)?.email)
        // Opened by the callback, then recreated (e.g. rotation) once it was handled: it is not handled again.
        app.controller.pause().stop().destroy()
        app.launch(app.googleCallback("carol@example.com"))
        assertTrue(app.has("carol@example.com"))
        app.controller.recreate(); app.settle()
        assertFalse(app.has("Google sign-in could not be completed. Please retry."))
    }

    @Test fun savedSignInRenewedOnNextStartThenDisabledAccountSignsOut() {
        val saved = AccountFixture.saved(ann)
        // Expired tokens force a renewal on start, so the stored access token must change.
        LocalApi.expireTokens()
        val app = AppDriver(rule).launch()
        assertTrue(app.has(ann))
        assertNotEquals(saved.access, SessionStore.load(ctx)!!.access)
        // Once the account is disabled, the next start signs out and clears the store.
        LocalApi.disable(ann)
        val again = app.restart()
        assertTrue(again.has("Account is not active. Please sign in again."))
        assertTrue(again.has("Sign in"))
        assertNull(SessionStore.load(ctx))
    }

    @Test fun expiredSavedSessionSignsOut() {
        AccountFixture.saved(ann)
        LocalApi.reset() // the server no longer knows the session
        val app = AppDriver(rule).launch()
        assertTrue(app.has("Saved session expired. Please sign in again."))
        assertNull(SessionStore.load(ctx))
    }

    /**
     * performScrollTo throws for a node outside any scrollable container; runCatching ignores that
     * and the click still happens.
     */
    private fun click(label: String) = rule.onAllNodes(hasText(label) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()

    @Test fun signOutRefusedWhileConnectingThenStopsTunnelAndRevokes() {
        AccountFixture.saved(ann)
        AccountFixture.readyToConnect()
        val app = AppDriver(rule).launch()
        // Holding the tunnel keeps its connect / teardown running while the screen is read.
        synchronized(WireGuardTunnel.getInstance(ctx)) {
            // Sign out is tried while the connect is held, so the app refuses it.
            click("Connect VPN"); click(ann); click("Sign out"); click("Home")
            assertTrue(app.has("Finish the current VPN operation before signing out."))
        }
        app.settle().tap(ann)
        synchronized(WireGuardTunnel.getInstance(ctx)) {
            click("Sign out")
            assertTrue(app.has("Signing out securely…"))
        }
        app.settle().tap("Home")
        assertTrue(app.has("Signed out."))
        assertTrue(app.has("Your VPN is off"))
        assertNull(SessionStore.load(ctx))
        // A logout call reached the server, so the session was revoked there as well as cleared
        // locally.
        assertTrue(LocalApi.requests.any { it.path == "/v1/auth/logout" })
    }
}
