/*
 * Startup gate and main shell of the VPN app. JBStartup loads the saved account session and
 * WireGuard tunnel off the main thread and waits for the app-open ad test; until both are done it
 * shows StartupContent, then hands the results to JBApp. JBApp keeps all app state in remembered
 * Compose state and passes it to helpers and screens. Integer counters such as sessionRetry,
 * networkChange, connectionRefresh and usageRefreshRequest are bumped to restart the effects keyed
 * on them: session validation, usage refresh, the connection watch loop and network-change
 * recovery. updatePrivacyOptions shows the consent form and refreshes the requirement flag
 * afterwards.
 */
package com.normevan

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
internal fun JBStartup(callback: Uri?, freshLaunch: Boolean, onCallbackHandled: () -> Unit) {
    val context = LocalContext.current
    // Key of the load effect; StartupContent receives it with the result, and each increment
    // reruns startupLoad.
    val attempt = remember { mutableIntStateOf(0) }
    val startup = remember { mutableStateOf<Result<Pair<AccountSession?, WireGuardTunnel>>?>(null) }
    LaunchedEffect(attempt.intValue) {
        // Resetting to null drops a previous failure so StartupContent sees a load in progress
        // during a retry.
        startup.value = null
        // runCatching turns any exception from startupLoad into a failed Result instead of ending
        // the effect.
        startup.value = withContext(Dispatchers.IO) { runCatching { startupLoad(context) } }
    }
    // The startup ad test is requested only on a fresh launch with the build flag set; adDone
    // gates the switch to the main app.
    val adDone = AppOpenStartupTest(freshLaunch && BuildConfig.JB_APP_OPEN_TEST)
    ForegroundAppOpenTest(BuildConfig.JB_APP_OPEN_TEST)
    val loaded = startup.value?.getOrNull()
    // The main app appears only after a successful load and with adDone true; a failed load keeps
    // StartupContent on screen. JBApp uses the activity for its lifecycle observer and
    // activity-result launcher.
    if (loaded == null || !adDone) StartupContent(startup, attempt)
    else JBApp(context as ComponentActivity, loaded.first, loaded.second, callback, onCallbackHandled)
}

@Composable
private fun JBApp(
    activity: ComponentActivity,
    saved: AccountSession?,
    vpn: WireGuardTunnel,
    callback: Uri?,
    onCallbackHandled: () -> Unit,
) {
    val context: Context = activity
    val scope = rememberCoroutineScope()
    // Private preference files: jb_connection holds auto_reconnect, jb_vpn_privacy holds the
    // disclosure acceptance flag.
    val connectionPrefs = remember { context.getSharedPreferences("jb_connection", Context.MODE_PRIVATE) }
    val vpnPrivacyPrefs = remember { context.getSharedPreferences("jb_vpn_privacy", Context.MODE_PRIVATE) }
    val tab = remember { mutableStateOf("Home") }
    // Read once when first composed; any state other than UP, including a null read, starts as
    // disconnected.
    val isConnected = remember { mutableStateOf(TunnelStateOrNull(vpn).read() == com.wireguard.android.backend.Tunnel.State.UP) }
    val showVpnDisclosure = remember { mutableStateOf(false) }
    // Every composition of JBApp starts on CA; this state is not read from preferences here.
    val selectedCountry = remember { mutableStateOf("CA") }
    val serverConnection = remember { mutableStateOf<AuthClient.ConnectionStatus?>(null) }
    val serverConnectionError = remember { mutableStateOf("") }
    val isForeground = remember { mutableStateOf(true) }
    val session = remember { mutableStateOf(saved) }
    val email = remember { mutableStateOf(saved?.email) }
    val token = remember { mutableStateOf(saved?.access) }
    // True only when a stored session exists; it marks that session as not yet confirmed by the
    // validation effect below.
    val savedSessionPending = remember { mutableStateOf(saved != null) }
    val sessionRetry = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val internetVerified = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val usage = remember { mutableStateOf<AuthClient.Usage?>(null) }
    val usageRefreshFailed = remember { mutableStateOf(false) }
    val traffic = remember { mutableStateOf(WireGuardTunnel.Traffic(0, 0)) }
    val rateText = remember { mutableStateOf("") }
    val trafficStale = remember { mutableStateOf(false) }
    val speed = remember { mutableStateOf<String?>(null) }
    val speedTestBusy = remember { mutableStateOf(false) }
    val signingOut = remember { mutableStateOf(false) }
    // Active ticket consulted by the network-change recovery effect.
    val recoveryTicket = remember { mutableStateOf<JBRecoveryTicket?>(null) }
    // Held here until the watch loop confirms internet through the tunnel, then promoted to
    // recoveryTicket.
    val recoveryArmPending = remember { mutableStateOf<JBRecoveryTicket?>(null) }
    // Set to the ticket whose repair has been started.
    val recoveryPending = remember { mutableStateOf<JBRecoveryTicket?>(null) }
    // Read from preferences only once, on first composition.
    val vpnDisclosureAccepted = remember { mutableStateOf(vpnPrivacyPrefs.getBoolean("vpn_disclosure_accepted", false)) }
    val reconnectEnabled = remember { mutableStateOf(connectionPrefs.getBoolean("auto_reconnect", false)) }
    // Incremented from the network callback; keys both the watch loop and the recovery effect.
    val networkChange = remember { mutableIntStateOf(0) }
    val connectionRefresh = remember { mutableIntStateOf(0) }
    val usageRefreshRequest = remember { mutableIntStateOf(0) }
    // Seeded from the current consent requirement status and refreshed by updatePrivacyOptions.
    val adPrivacyRequired = remember {
        mutableStateOf(
            UserMessagingPlatform.getConsentInformation(context).privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED,
        )
    }
    // Android's consent screen answered: only an approval continues the connect.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            startTunnel(scope, context, vpn, busy, isConnected, message, token, email, selectedCountry,
                recoveryArmPending, recoveryPending, networkChange, connectionRefresh)
        } else {
            message.value = "VPN permission was not granted."
        }
    }

    // Clearing savedSessionPending first stops a validation still running from overwriting this
    // account. Setting the token also restarts the usage effect, which is keyed on it; persisted
    // picks the message.
    fun signedIn(account: AccountSession, persisted: Boolean) {
        savedSessionPending.value = false
        session.value = account
        email.value = account.email
        token.value = account.access
        tab.value = "Home"
        message.value = if (persisted) {
            "Account ready. Tap Connect to activate WireGuard."
        } else {
            "Signed in for this session. This device could not save your sign-in."
        }
    }

    // A null token makes the usage effect clear usage and ends the watch loop at its next pass.
    fun signedOut(reason: String) {
        session.value = null
        email.value = null
        token.value = null
        savedSessionPending.value = false
        message.value = reason
    }

    // A saved session is renewed or confirmed before it is trusted; sessionRetry asks again.
    LaunchedEffect(sessionRetry.intValue) {
        val old = session.value
        // Runs only while a stored session awaits confirmation; bumping sessionRetry rechecks it.
        if (!savedSessionPending.value || old == null) return@LaunchedEffect
        val result = withContext(Dispatchers.IO) { runCatching { validateAccountSession(context, old) } }
        // A sign-in or sign-out while the check ran has already replaced the saved session.
        if (!savedSessionPending.value) return@LaunchedEffect
        result
            .onSuccess { renewed ->
                if (renewed == null) {
                    // validateAccountSession returning null is handled as another account owning
                    // the device, which signs this one out.
                    signedOut("Another account is signed in on this device. Signed out.")
                } else {
                    session.value = renewed
                    email.value = renewed.email
                    token.value = renewed.access
                    savedSessionPending.value = false
                }
            }
            .onFailure { error ->
                if (error is AuthClient.SessionRejectedException) {
                    // The stored session is cleared only if it is still the one checked; a failure
                    // while clearing is swallowed so sign-out still happens.
                    withContext(Dispatchers.IO) { runCatching { clearSessionIfCurrent(context, old) } }
                    signedOut("${error.message} Please sign in again.")
                } else {
                    // Other failures leave savedSessionPending true, so a later sessionRetry bump
                    // tries again.
                    message.value = "Could not verify your saved sign-in. Tap Connect to retry."
                }
            }
    }

    LaunchedEffect(callback) {
        // Keyed on the callback URI; a null callback does nothing.
        val uri = callback ?: return@LaunchedEffect
        withContext(Dispatchers.IO) { runCatching { finishGoogleAuth(context, uri) } }
            .onSuccess { (account, persisted) -> signedIn(account, persisted) }
            .onFailure { message.value = "Google sign-in could not be completed. Please retry." }
        // Called after success and failure alike, so the caller can drop the handled URI.
        onCallbackHandled()
    }

    LaunchedEffect(usageRefreshRequest.intValue, token.value) {
        // Without a token usage is cleared; a sign-out therefore empties the usage panel.
        val current = token.value ?: run { usage.value = null; return@LaunchedEffect }
        // A failure keeps the last usage value and only raises usageRefreshFailed.
        withContext(Dispatchers.IO) { jbAppUsageResult(current) }
            .onSuccess { usage.value = it; usageRefreshFailed.value = false }
            .onFailure { usageRefreshFailed.value = true }
    }

    DisposableEffect(activity) {
        // STARTED or above counts as foreground; leaving it ends the watch loop, whose effect is
        // keyed on isForeground.
        val observer = LifecycleEventObserver { _, event ->
            isForeground.value = event.targetState.isAtLeast(Lifecycle.State.STARTED)
        }
        activity.lifecycle.addObserver(observer)
        // The returned object is the effect's cleanup for this observer.
        LifecycleObserverDisposable(activity.lifecycle, observer)
    }

    DisposableEffect(context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Network callbacks are posted to the main looper, so the counter is changed on the main
        // thread.
        val handler = Handler(Looper.getMainLooper())
        val disposed = Ref.BooleanRef()
        // The disposed flag stops updates already posted from bumping the counter after the effect
        // is gone.
        val update = Runnable { if (!disposed.element) networkChange.intValue += 1 }
        val networkCallback = NetworkChangeCallback(handler, update)
        // Registration may throw; the outcome is passed on so cleanup knows whether there is
        // anything to unregister.
        val registered = runCatching { cm.registerDefaultNetworkCallback(networkCallback) }.isSuccess
        NetworkCallbackDisposable(disposed, registered, this, handler, update, cm, networkCallback)
    }

    // Connection watch: server status, internet probe and traffic while the tunnel is up.
    LaunchedEffect(isConnected.value, connectionRefresh.intValue, networkChange.intValue, isForeground.value) {
        // Disconnected: clear the indicators and run no loop.
        if (!isConnected.value) {
            internetVerified.value = false
            serverConnection.value = null
            serverConnectionError.value = ""
            return@LaunchedEffect
        }
        // Counts passes; it is handed to jbAppConnectionResult and picks the poll delay at the
        // bottom of the loop.
        val earlyChecks = Ref.IntRef()
        var last: Pair<WireGuardTunnel.Traffic, Long>? = null
        // Runs while connected and in the foreground; a change to either state, or to another key,
        // cancels and restarts this effect.
        while (isConnected.value && isForeground.value) {
            // Without a token there is nothing to query, so the loop stops.
            val current = token.value ?: break
            withContext(Dispatchers.IO) { jbAppConnectionResult(context, current, earlyChecks, email, selectedCountry) }
                .onSuccess { serverConnection.value = it; serverConnectionError.value = "" }
                .onFailure { serverConnectionError.value = it.message ?: "Server status unavailable." }
            earlyChecks.element += 1
            internetVerified.value = withContext(Dispatchers.IO) { vpnHealthy(context) }
            // A pending ticket is armed only after the probe passes, so a tunnel that never
            // carried traffic does not arm recovery.
            if (internetVerified.value && recoveryArmPending.value != null) {
                recoveryTicket.value = recoveryArmPending.value
                recoveryArmPending.value = null
            }
            val now = withContext(Dispatchers.IO) { currentTrafficOrNull(vpn) }
            val at = System.currentTimeMillis()
            // A failed read marks traffic stale and keeps last, so the next rate spans the whole
            // gap.
            trafficStale.value = now == null
            if (now != null) {
                last?.let { (before, time) ->
                    val seconds = ((at - time) / 1000.0).coerceAtLeast(0.001)
                    // Clamped at 0 so counters that fall between reads give no negative rate.
                    // Example: 61,440 bytes over 3,000 ms gives 61440 / 1024 / 3 = 20.0 KB/s.
                    val bytes = (now.receivedBytes + now.sentBytes - before.receivedBytes - before.sentBytes).coerceAtLeast(0)
                    rateText.value = "%.1f KB/s".format(bytes / 1024.0 / seconds)
                }
                traffic.value = now
                last = now to at
            }
            // If the tunnel is no longer up, the loop records the disconnect and stops.
            if (!withContext(Dispatchers.IO) { IsTunnelUp(vpn).check() }) {
                // A disconnect or sign-out that has already ended the tunnel gave its own message.
                if (isConnected.value) message.value = "The VPN tunnel stopped."
                isConnected.value = false
                break
            }
            // The first three passes poll every 3 s, later ones every 15 s.
            delay(if (earlyChecks.element < 3) 3_000L else 15_000L)
        }
    }

    // After a network change, a broken tunnel is reconnected once when its recovery ticket permits it.
    LaunchedEffect(networkChange.intValue) {
        // Recovery is considered only while a ticket is armed.
        val ticket = recoveryTicket.value ?: return@LaunchedEffect
        // A connect, repair or sign-out already in progress is left alone.
        if (busy.value || signingOut.value) return@LaunchedEffect
        // A tunnel that is up and passes the internet probe needs no repair.
        if (withContext(Dispatchers.IO) { IsTunnelUp(vpn).check() && vpnHealthy(context) }) return@LaunchedEffect
        // The ticket decides from the auto-reconnect setting, foreground state, account, country,
        // change count, token presence and quota block.
        val permitted = ticket.permits(
            reconnectEnabled.value, isForeground.value, email.value, selectedCountry.value, networkChange.intValue,
            token.value != null, serverConnection.value?.quotaBlocked == true,
        )
        if (!permitted) return@LaunchedEffect
        // Records which ticket the repair is for before repairConnection starts.
        recoveryPending.value = ticket
        repairConnection(
            busy, isConnected, token, email, message, scope, signingOut, recoveryTicket, recoveryArmPending,
            recoveryPending, selectedCountry, savedSessionPending, sessionRetry, tab, internetVerified, serverConnection,
            serverConnectionError, context, vpn, reconnectEnabled, isForeground, networkChange, connectionRefresh,
        )
    }

    // Confirming hands the shared state to JBAppVpnDisclosureButton; dismissing only closes the
    // dialog.
    if (showVpnDisclosure.value) {
        AlertDialog(
            onDismissRequest = { showVpnDisclosure.value = false },
            title = { Text("VPN connection disclosure") },
            text = {
                Text(
                    "JB Pocket VPN uses Android's VpnService to send this device's traffic through an encrypted " +
                        "WireGuard tunnel to the JB server. Your device key and account are used to set up the tunnel.",
                )
            },
            confirmButton = {
                JBAppVpnDisclosureButton(
                    vpnPrivacyPrefs, showVpnDisclosure, isConnected, scope, vpn, tab, context, selectedCountry,
                    serverConnection, serverConnectionError, isForeground, permissionLauncher, vpnDisclosureAccepted, busy,
                    signingOut, recoveryTicket, recoveryArmPending, recoveryPending, message, savedSessionPending,
                    sessionRetry, token, email, internetVerified, reconnectEnabled, networkChange, connectionRefresh,
                ) { Text("Accept and connect") }
            },
            dismissButton = { TextButton(onClick = { showVpnDisclosure.value = false }) { Text("Not now") } },
        )
    }

    Scaffold(
        containerColor = Ink,
        bottomBar = {
            NavigationBar(containerColor = Panel) {
                // These names are the values stored in tab; Home matches its default and the reset
                // in signedIn.
                listOf(
                    "Home" to Icons.Filled.Home, "Servers" to Icons.Filled.Public, "Profiles" to Icons.Filled.Bookmark,
                    "Plans" to Icons.Filled.Star, "Settings" to Icons.Filled.Settings,
                ).forEach { (name, icon) ->
                    NavigationBarItem(
                        selected = tab.value == name,
                        onClick = { tab.value = name },
                        icon = { Icon(icon, null) },
                        label = { Text(name) },
                    )
                }
            }
        },
    ) {
        // JBAppContent returns a composable that is applied to the Scaffold's padding values.
        JBAppContent(
            tab, vpn, isConnected, scope, showVpnDisclosure, context, selectedCountry, serverConnection,
            serverConnectionError, isForeground, permissionLauncher, activity, connectionPrefs, email, busy,
            internetVerified, message, usage, usageRefreshFailed, traffic, rateText, trafficStale, speed, speedTestBusy,
            signingOut, recoveryTicket, recoveryArmPending, recoveryPending, savedSessionPending, sessionRetry, token,
            vpnDisclosureAccepted, reconnectEnabled, networkChange, connectionRefresh, usageRefreshRequest,
            adPrivacyRequired, session,
        )(it)
    }
}

/**
 * The completion callback re-reads the requirement status after the form closes, so the stored
 * flag follows the user's choice.
 */
internal fun updatePrivacyOptions(activity: Activity, adPrivacyRequired: MutableState<Boolean>) {
    UserMessagingPlatform.showPrivacyOptionsForm(activity) {
        adPrivacyRequired.value = UserMessagingPlatform.getConsentInformation(activity).privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }
}
