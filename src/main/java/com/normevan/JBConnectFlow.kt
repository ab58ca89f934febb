/*
 * Drives connecting, disconnecting and repair from the home screen through Compose state holders
 * that the caller shares across these functions. onConnectTap either disconnects or goes through
 * its gates in order: sign-in, saved-session check, disclosure, then VPN consent, and only then
 * calls startTunnel. repairConnection disconnects and then calls startTunnel. startTunnel sets up
 * the key, the peer, the config and the tunnel on Dispatchers.IO, then updates state and recovery
 * tickets back in the scope. busy works as a shared lock: onConnectTap, repairConnection and
 * runSpeedTest return early while it is set.
 */
package com.normevan

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.wireguard.android.backend.Tunnel
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Connected -> disconnect; otherwise the sign-in, saved-session, disclosure and permission steps come
// before the tunnel starts.
internal fun onConnectTap(
    scope: CoroutineScope,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    busy: MutableState<Boolean>,
    signingOut: MutableState<Boolean>,
    recoveryTicket: MutableState<JBRecoveryTicket?>,
    recoveryArmPending: MutableState<JBRecoveryTicket?>,
    recoveryPending: MutableState<JBRecoveryTicket?>,
    isConnected: MutableState<Boolean>,
    vpn: WireGuardTunnel,
    message: MutableState<String?>,
    savedSessionPending: MutableState<Boolean>,
    sessionRetry: MutableIntState,
    token: MutableState<String?>,
    tab: MutableState<String>,
    vpnDisclosureAccepted: MutableState<Boolean>,
    showVpnDisclosure: MutableState<Boolean>,
    selectedCountry: MutableState<String>,
    email: MutableState<String?>,
    internetVerified: MutableState<Boolean>,
    serverConnection: MutableState<AuthClient.ConnectionStatus?>,
    serverConnectionError: MutableState<String>,
    reconnectEnabled: MutableState<Boolean>,
    isForeground: MutableState<Boolean>,
    networkChange: MutableIntState,
    connectionRefresh: MutableIntState,
) {
    // Taps are ignored while busy or while signing out.
    if (busy.value || signingOut.value) return
    if (isConnected.value) {
        // A deliberate disconnect drops every recovery ticket, so nothing reconnects behind the user.
        recoveryTicket.value = null
        recoveryArmPending.value = null
        recoveryPending.value = null
        busy.value = true
        scope.launch {
            val state = withContext(Dispatchers.IO) { runCatching { DisconnectTunnel(vpn).run() } }
            busy.value = false
            // If disconnecting throws, getOrNull is null, which is not DOWN, so the VPN is still
            // treated as connected; only a confirmed DOWN counts as disconnected.
            isConnected.value = state.getOrNull() != Tunnel.State.DOWN
            internetVerified.value = false
            serverConnection.value = null
            serverConnectionError.value = ""
            message.value = if (isConnected.value) "VPN shutdown not confirmed. Try again." else "VPN disconnected."
        }
        return
    }
    if (token.value == null) {
        message.value = "Sign in to connect."
        tab.value = "Account"
        return
    }
    if (savedSessionPending.value) {
        // While the saved sign-in is still being checked, the tap only bumps sessionRetry;
        // connecting waits for a later tap.
        sessionRetry.intValue += 1
        message.value = "Checking your saved sign-in. Tap Connect again in a moment."
        return
    }
    if (!vpnDisclosureAccepted.value) {
        showVpnDisclosure.value = true
        return
    }
    // A non-null intent means VPN permission must still be granted, so this tap ends after the
    // consent screen is launched.
    val consent = VpnPermission.consentIntent(context)
    if (consent != null) {
        permissionLauncher.launch(consent)
        return
    }
    startTunnel(scope, context, vpn, busy, isConnected, message, token, email, selectedCountry, recoveryArmPending,
        recoveryPending, networkChange, connectionRefresh)
}

// Key, peer, config, tunnel: a key registered to another account is replaced once and provisioning retried.
internal fun startTunnel(
    scope: CoroutineScope,
    context: Context,
    vpn: WireGuardTunnel,
    busy: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    message: MutableState<String?>,
    token: MutableState<String?>,
    email: MutableState<String?>,
    selectedCountry: MutableState<String>,
    recoveryArmPending: MutableState<JBRecoveryTicket?>,
    recoveryPending: MutableState<JBRecoveryTicket?>,
    networkChange: MutableIntState,
    connectionRefresh: MutableIntState,
) {
    // With no email or token, the function returns quietly and busy is left untouched.
    val owner = email.value ?: return
    val access = token.value ?: return
    val country = selectedCountry.value
    busy.value = true
    message.value = "Connecting to ${countryName(country) ?: country}…"
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // keys is a var because a key conflict replaces it before the second provisioning
                // call.
                var keys = DeviceWireGuardKeys.getOrCreate(context, owner)
                val peer = AuthClient.provisionPeer(API_BASE_URL, access, keys.publicKeyBase64, country)
                    .recoverCatching { error ->
                        if (error !is AuthClient.DeviceKeyConflict) throw error
                        keys = DeviceWireGuardKeys.replaceConflictingKey(context, owner)
                        AuthClient.provisionPeer(API_BASE_URL, access, keys.publicKeyBase64, country).getOrThrow()
                    }.getOrThrow()
                // The private key is read back from SessionStore for this owner; if it is absent,
                // an IllegalStateException stops the connect.
                val privateKey = checkNotNull(SessionStore.loadVpnPrivateKey(context, owner)) { "Device key missing." }
                val config = WireGuardConfigBuilder.build(privateKey, peer, JBDnsPreferences.selected(context))
                // The config is saved before the tunnel starts, so it is kept even if
                // ConnectTunnel fails.
                SessionStore.saveVpnConfig(context, owner, config)
                ConnectTunnel(vpn, config).run()
            }
        }
        busy.value = false
        // The pending recovery ticket is cleared on every outcome, success or failure.
        recoveryPending.value = null
        val state = result.getOrNull()
        isConnected.value = state == Tunnel.State.UP
        if (state == Tunnel.State.UP) {
            // Armed once the watch confirms internet; it then permits one reconnect after a network change.
            recoveryArmPending.value = JBRecoveryTicket(owner, country, networkChange.intValue)
            message.value = "Connected to ${countryName(country) ?: country}. Checking internet…"
            connectionRefresh.intValue += 1
        } else {
            // A tunnel that returned a state other than UP is stopped; when an exception left no
            // state, stopTunnel is not called.
            if (state != null) stopTunnel(vpn)
            message.value = "Connection failed: ${result.exceptionOrNull()?.message ?: "the tunnel did not start."}"
        }
    }
}

internal fun repairConnection(
    busy: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    token: MutableState<String?>,
    email: MutableState<String?>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    signingOut: MutableState<Boolean>,
    recoveryTicket: MutableState<JBRecoveryTicket?>,
    recoveryArmPending: MutableState<JBRecoveryTicket?>,
    recoveryPending: MutableState<JBRecoveryTicket?>,
    selectedCountry: MutableState<String>,
    savedSessionPending: MutableState<Boolean>,
    sessionRetry: MutableIntState,
    tab: MutableState<String>,
    internetVerified: MutableState<Boolean>,
    serverConnection: MutableState<AuthClient.ConnectionStatus?>,
    serverConnectionError: MutableState<String>,
    context: Context,
    vpn: WireGuardTunnel,
    reconnectEnabled: MutableState<Boolean>,
    isForeground: MutableState<Boolean>,
    networkChange: MutableIntState,
    connectionRefresh: MutableIntState,
) {
    if (busy.value || signingOut.value) return
    if (token.value == null) {
        tab.value = "Account"
        return
    }
    if (savedSessionPending.value) {
        sessionRetry.intValue += 1
        return
    }
    // Repair drops only recoveryTicket; startTunnel clears recoveryPending and arms a new ticket
    // if it succeeds.
    recoveryTicket.value = null
    busy.value = true
    internetVerified.value = false
    serverConnection.value = null
    serverConnectionError.value = ""
    message.value = "Repairing the connection…"
    scope.launch {
        // The disconnect result is ignored, and the tunnel is treated as down before reconnecting.
        withContext(Dispatchers.IO) { runCatching { DisconnectTunnel(vpn).run() } }
        // busy is cleared here because startTunnel sets it again itself.
        busy.value = false
        isConnected.value = false
        startTunnel(scope, context, vpn, busy, isConnected, message, token, email, selectedCountry, recoveryArmPending,
            recoveryPending, networkChange, connectionRefresh)
    }
}

internal fun runSpeedTest(
    scope: CoroutineScope,
    speedTestBusy: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    networkChange: MutableIntState,
    speed: MutableState<String?>,
    context: Context,
    message: MutableState<String?>,
) {
    if (speedTestBusy.value || busy.value) return
    speedTestBusy.value = true
    speed.value = null
    // The network-change count is saved first; if it moves during the test (for example from 3 to
    // 4), the result is discarded.
    val epoch = networkChange.intValue
    scope.launch {
        // isConnected is read once, on the IO thread, when the measurement starts.
        val result = withContext(Dispatchers.IO) { runCatching { MeasureSpeed(context, isConnected.value).run() } }
        speedTestBusy.value = false
        speed.value = when {
            epoch != networkChange.intValue -> "Network changed during the test. Run it again."
            else -> result.fold({ it.summary() }, { "Speed test failed: ${it.message}" })
        }
    }
}

internal fun refreshUsage(token: MutableState<String?>, tab: MutableState<String>, usageRefreshRequest: MutableIntState) {
    // Without a token, the tap opens the Account tab instead of asking for a refresh.
    if (token.value == null) tab.value = "Account" else usageRefreshRequest.intValue += 1
}

// Reaches the API's health check over the VPN network itself, so a tunnel without internet reads false.
internal fun vpnInternetProbe(context: Context): Boolean = runCatching {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // first throws when there is no VPN network, and getOrDefault turns that into false.
    val network = manager.allNetworks.first {
        manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }
    val connection = network.openConnection(URL("$API_BASE_URL/health")) as HttpURLConnection
    try {
        // Redirects are not followed, so a 3xx answer fails the 200 check; connecting and reading
        // each time out after 5 seconds.
        connection.instanceFollowRedirects = false; connection.connectTimeout = 5_000; connection.readTimeout = 5_000
        // Both a 200 status and a JSON body with ok set to true are needed; a body that is not
        // JSON throws, which reads as false.
        connection.responseCode == 200 &&
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optBoolean("ok")
    } finally { connection.disconnect() }
}.getOrDefault(false)
