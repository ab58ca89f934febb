/*
 * Draws the app's main scrolling screen and picks its body from the string in tab, so every screen
 * switch is just a write to tab.value followed by recomposition. The class keeps no state of its
 * own. Each field is a state holder or handle owned by its creator, read during composition and
 * written by the callbacks handed to the child screens. Connect, repair, speed-test and sign-out
 * work goes to onConnectTap, repairConnection, runSpeedTest and signOutUpdate, which get the same
 * shared holders so their updates show here. Location and auto-reconnect changes are accepted only
 * while busy and isConnected are both false.
 */
package com.normevan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor only takes references, so any write made here goes into the caller's own state
 * objects and is seen wherever else those holders are read.
 */
internal class JBAppContent(
    private val tab: MutableState<String>,
    private val vpn: WireGuardTunnel,
    private val isConnected: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val showVpnDisclosure: MutableState<Boolean>,
    private val context: Context,
    private val selectedCountry: MutableState<String>,
    private val serverConnection: MutableState<AuthClient.ConnectionStatus?>,
    private val serverConnectionError: MutableState<String>,
    private val isForeground: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val activity: Activity,
    private val connectionPrefs: SharedPreferences,
    private val email: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val internetVerified: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val usage: MutableState<AuthClient.Usage?>,
    private val usageRefreshFailed: MutableState<Boolean>,
    private val traffic: MutableState<WireGuardTunnel.Traffic>,
    private val rateText: MutableState<String>,
    private val trafficStale: MutableState<Boolean>,
    private val speed: MutableState<String?>,
    private val speedTestBusy: MutableState<Boolean>,
    private val signingOut: MutableState<Boolean>,
    private val recoveryTicket: MutableState<JBRecoveryTicket?>,
    private val recoveryArmPending: MutableState<JBRecoveryTicket?>,
    private val recoveryPending: MutableState<JBRecoveryTicket?>,
    private val savedSessionPending: MutableState<Boolean>,
    private val sessionRetry: MutableIntState,
    private val token: MutableState<String?>,
    private val vpnDisclosureAccepted: MutableState<Boolean>,
    private val reconnectEnabled: MutableState<Boolean>,
    private val networkChange: MutableIntState,
    private val connectionRefresh: MutableIntState,
    private val usageRefreshRequest: MutableIntState,
    private val adPrivacyRequired: MutableState<Boolean>,
    private val session: MutableState<AccountSession?>,
) {
    // As an invoke operator, an instance is called like a composable function. The inset is the
    // outer padding handed in by the caller.
    @Composable
    operator fun invoke(inset: PaddingValues) {
        val contentScroll = rememberScrollState()
        // Keyed on tab.value, so the effect restarts on each tab change and scrolls back to the
        // top; without it a new tab would open at the previous tab's scroll offset.
        LaunchedEffect(tab.value) { contentScroll.scrollTo(0) }
        // Modifier order matters: background comes before padding(inset), so Ink also fills the
        // inset area, and the horizontal padding sits inside verticalScroll, so the indented
        // content scrolls as a whole.
        Column(
            Modifier
                .fillMaxSize()
                .background(Ink)
                .padding(inset)
                .verticalScroll(contentScroll)
                .padding(horizontal = 18.dp),
        ) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = "JB Pocket VPN shield logo",
                    modifier = Modifier.size(44.dp),
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("JB Pocket VPN", color = TextInk, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                    Text("WIREGUARD  \u2022  V2.0.8", color = Neon, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                }
                // The weighted spacer takes all leftover width, pushing the account button to the
                // right edge.
                Spacer(Modifier.weight(1f))
                // "Account" has no branch of its own in the when below, so it falls to the else
                // branch and shows AuthScreen, or the signing-out text.
                TextButton(onClick = { tab.value = "Account" }) {
                    AccountButtonLabel(email.value)
                }
            }
            // Status banner on every tab but Home while a tunnel is up or being changed.
            if (tab.value != "Home" && (isConnected.value || busy.value)) {
                // A null serverConnection counts as not blocked, because null?.quotaBlocked !=
                // true is true. So ready needs only internetVerified when no status has arrived
                // yet, and it is false once quotaBlocked is true.
                val ready = internetVerified.value && serverConnection.value?.quotaBlocked != true
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Panel,
                ) {
                    ConnectionStatusRow(ready, tab, busy, serverConnection)
                }
            }
            Spacer(Modifier.height(20.dp))
            // Matching is on exact strings. Any value not listed, including "Account", renders the
            // else branch.
            when (tab.value) {
                "Home" -> HomeScreen(
                    isConnected.value,
                    busy.value,
                    internetVerified.value,
                    message.value,
                    usage.value,
                    usageRefreshFailed.value,
                    traffic.value,
                    rateText.value,
                    trafficStale.value,
                    serverConnection.value,
                    serverConnectionError.value,
                    speed.value,
                    speedTestBusy.value,
                    selectedCountry.value,
                    vpn.excludedAppCount(),
                    {
                        // The holders are passed themselves, not their values, so onConnectTap can
                        // update connection, message, tab and recovery state after this lambda
                        // returns.
                        onConnectTap(
                            scope, context, permissionLauncher, busy, signingOut, recoveryTicket,
                            recoveryArmPending, recoveryPending, isConnected, vpn, message, savedSessionPending,
                            sessionRetry, token, tab, vpnDisclosureAccepted, showVpnDisclosure, selectedCountry,
                            email, internetVerified, serverConnection, serverConnectionError, reconnectEnabled,
                            isForeground, networkChange, connectionRefresh,
                        )
                    },
                    { tab.value = "Servers" },
                    {
                        runSpeedTest(
                            scope, speedTestBusy, busy, isConnected, networkChange, speed, context, message,
                        )
                    },
                    { tab.value = "IP Location" },
                    { refreshUsage(token, tab, usageRefreshRequest) },
                    { tab.value = "Plans" },
                    { tab.value = "Rewards" },
                    { connectionRefresh.intValue = connectionRefresh.intValue + 1 },
                    {
                        repairConnection(
                            busy, isConnected, token, email, message, scope, signingOut, recoveryTicket,
                            recoveryArmPending, recoveryPending, selectedCountry, savedSessionPending,
                            sessionRetry, tab, internetVerified, serverConnection, serverConnectionError,
                            context, vpn, reconnectEnabled, isForeground, networkChange, connectionRefresh,
                        )
                    },
                )

                "Servers" -> ServerScreen(
                    API_BASE_URL,
                    token.value,
                    { tab.value = "Account" },
                    selectedCountry.value,
                    !busy.value && !isConnected.value,
                    { code ->
                        if (!busy.value && !isConnected.value && setOf("CA", "IN").contains(code)) {
                            // All three recovery tickets are cleared before the country changes,
                            // so none from the earlier selection carries over to the new one.
                            recoveryTicket.value = null
                            recoveryArmPending.value = null
                            recoveryPending.value = null
                            selectedCountry.value = code
                            // If countryName returns null, the raw code is shown instead, for
                            // example "IN selected. Tap Connect."
                            message.value = "${countryName(code) ?: code} selected. Tap Connect."
                            tab.value = "Home"
                        }
                    },
                )

                "Profiles" -> JBV2ProfilesScreen(
                    selectedCountry.value,
                    !isConnected.value && !busy.value,
                    { code ->
                        if (!isConnected.value && !busy.value && setOf("CA", "IN").contains(code)) {
                            selectedCountry.value = code
                            message.value = "Saved location selected. Tap Connect to check server availability."
                            tab.value = "Home"
                        }
                    },
                    { tab.value = "Servers" },
                    { tab.value = "Home" },
                )

                "Plans" -> PlansScreen(
                    API_BASE_URL,
                    isConnected.value,
                    busy.value,
                    token.value,
                    { tab.value = "Account" },
                    { usageRefreshRequest.intValue = usageRefreshRequest.intValue + 1 },
                )

                "IP Location" -> IpLocationScreen { tab.value = "Servers" }

                "Rewards" -> RewardsScreen(
                    token.value,
                    API_BASE_URL,
                    { updatePrivacyOptions(activity, adPrivacyRequired) },
                )

                "Support" -> JBSupportScreen { tab.value = "Settings" }

                "Future" -> JBPlannedFeaturesScreen({ tab.value = "Servers" }, { tab.value = "Home" })

                "Advanced" -> JBV2AdvancedScreen(
                    { tab.value = "Servers" },
                    { tab.value = "Profiles" },
                    { tab.value = "Home" },
                    !isConnected.value && !busy.value,
                    reconnectEnabled.value,
                    { enabled ->
                        if (!busy.value && !isConnected.value) {
                            // The new value goes into state at once. apply() writes the
                            // "auto_reconnect" preference in the background, and the tickets are
                            // cleared as with a country change. While busy or connected the toggle
                            // is ignored and neither state nor preference changes.
                            reconnectEnabled.value = enabled
                            recoveryTicket.value = null
                            recoveryArmPending.value = null
                            recoveryPending.value = null
                            connectionPrefs.edit().putBoolean("auto_reconnect", enabled).apply()
                        }
                    },
                )

                "Settings" -> SettingsScreen(
                    { tab.value = "Account" },
                    { tab.value = "Plans" },
                    { tab.value = "Rewards" },
                    { tab.value = "IP Location" },
                    { tab.value = "Servers" },
                    { tab.value = "Future" },
                    { tab.value = "Advanced" },
                    { tab.value = "Support" },
                    if (adPrivacyRequired.value) activity else null,
                )

                else -> if (signingOut.value) {
                    // Sign-out below sets signingOut and moves to "Account", so this text shows in
                    // place of the sign-in form until signingOut turns false again.
                    Text("Signing out securely\u2026", color = Muted)
                } else {
                    AuthScreen(
                        email.value,
                        token.value,
                        API_BASE_URL,
                        { tab.value = "Plans" },
                        { account, saved ->
                            savedSessionPending.value = false
                            session.value = account
                            email.value = account.email
                            token.value = account.access
                            tab.value = "Home"
                            // The saved flag only changes the wording. The session, email and
                            // token are set either way, so a sign-in that could not be stored
                            // still works until the app's state is lost.
                            message.value = if (saved) {
                                "Account ready. Tap Connect to activate WireGuard."
                            } else {
                                "Signed in for this session. This device could not save your sign-in."
                            }
                        },
                        {
                            // Sign-out is refused while an operation is running, and the
                            // !signingOut check drops repeat taps while one sign-out is already
                            // under way.
                            if (busy.value) {
                                message.value = "Finish the current VPN operation before signing out."
                            } else if (!signingOut.value) {
                                recoveryTicket.value = null
                                recoveryArmPending.value = null
                                recoveryPending.value = null
                                signingOut.value = true
                                // The session is captured before the holders are cleared, because
                                // signOutUpdate still needs the old account after the UI has
                                // dropped it.
                                val previous = session.value
                                session.value = null
                                email.value = null
                                token.value = null
                                savedSessionPending.value = false
                                tab.value = "Account"
                                // The screen state is cleared at once and the slower teardown runs
                                // in the coroutine, which gets the holders it needs to update
                                // connection state, the signingOut flag and the message when it
                                // finishes.
                                scope.launch {
                                    signOutUpdate(
                                        context, previous, vpn, isConnected, internetVerified, signingOut, message,
                                    )
                                }
                            }
                        },
                    )
                }
            }
            // The bottom spacer leaves room below the last item when scrolled to the end.
            Spacer(Modifier.height(28.dp))
        }
    }
}
