/*
 * Supports the guided setup: it handles the VPN consent result, draws the screen from a fixed set
 * of values, and refreshes the chosen server. The consent handler and the server refresh write
 * into Compose MutableState holders supplied by the caller. They run their I/O on Dispatchers.IO
 * inside the given scope, then clear busy and post the outcome. The screen function only reads
 * plain values and hands taps to the given callbacks.
 */
package com.normevan

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// What the guided setup knows of a server: the one picked for the next connect.
data class ServerPayload(val name: String, val countryCode: String?, val status: String)

// The VPN consent answer of the guided setup: an approval starts the pasted configuration.
internal fun onGuidedSetupConsent(
    scope: CoroutineScope,
    guided: MutableState<Boolean>,
    pasteStep: MutableState<Int>,
    usingOtherApps: MutableState<Boolean>,
    status: MutableState<String>,
    connectionMsg: MutableState<String>,
    busy: MutableState<Boolean>,
    configText: MutableState<String>,
    importHelpText: MutableState<String>,
    currentPasteStep: MutableState<Int>,
    currentHandshake: MutableState<Long>,
    counterState: MutableIntState,
    currentDownloadedBytes: MutableState<Long>,
    currentUploadedBytes: MutableState<Long>,
    pendingVpnStart: MutableState<Boolean>,
    traffic: MutableState<WireGuardTunnel.Traffic>,
    context: Context,
    tunnel: WireGuardTunnel,
    usage: MutableState<AuthClient.Usage?>,
    connectionStatus: MutableState<AuthClient.ConnectionStatus?>,
    permissionHelpText: MutableState<String>,
    serverHealth: MutableIntState,
    lastServerHealthCheckForSelected: MutableIntState,
    activityResult: ActivityResult,
) {
    val pending = pendingVpnStart.value
    /**
     * The pending flag is read and cleared before the result is checked, so a denied answer or a
     * second result never starts a connection later.
     */
    pendingVpnStart.value = false
    if (activityResult.resultCode != Activity.RESULT_OK) {
        permissionHelpText.value = "VPN permission was not granted."
        return
    }
    permissionHelpText.value = ""
    /**
     * An approval with no pending start only clears the help text.
     */
    if (!pending) return
    busy.value = true
    status.value = "Connecting…"
    scope.launch {
        // runCatching sits inside the IO block, so a failure comes back as a Result and busy is
        // cleared on both paths.
        val result = withContext(Dispatchers.IO) { runCatching { ConnectTunnel(tunnel, configText.value).run() } }
        busy.value = false
        result.onSuccess { state ->
            connectionMsg.value = if (state == Tunnel.State.UP) "Connected" else "Not connected"
            // Traffic figures are updated only when currentTrafficOrNull returns a value;
            // otherwise the old numbers stay.
            currentTrafficOrNull(tunnel)?.let { now ->
                traffic.value = now
                currentDownloadedBytes.value = now.receivedBytes
                currentUploadedBytes.value = now.sentBytes
            }
            // The counter goes up after every run that returns a state, whether or not that state
            // is UP.
            counterState.intValue += 1
        }.onFailure { error ->
            status.value = "Import failed: ${error.message}"
            importHelpText.value = "Check the pasted configuration and try again."
        }
    }
}

// Composes the guided setup screen again with the values captured by GuidedSetupRecompose.
internal fun recomposeGuidedSetupScreen(
    guided: Boolean,
    showOtherReady: Boolean,
    canGoNext: Boolean,
    buildAutoText: String,
    usage: AuthClient.Usage,
    busy: Boolean,
    traffic: WireGuardTunnel.Traffic,
    connectionBusyText: String,
    usingOtherApps: Boolean,
    connectionStatus: AuthClient.ConnectionStatus?,
    statusText: String,
    permissionHelpText: String,
    showGetPermissionButton: Boolean,
    recommendedServer: String,
    currentPasteStep: Int,
    onGoPrevStep: () -> Unit,
    onGoNextStep: () -> Unit,
    onGoReadyStep: () -> Unit,
    onGoPasteStep: () -> Unit,
    onRestartGuide: () -> Unit,
    onImport: () -> Unit,
    onExportDiagnostic: () -> Unit,
    onRefreshPermission: () -> Unit,
    onToggle: () -> Unit,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: Composer?,
    changedFlags: Int,
): Any? {
    // The content is built as a composable lambda and then called directly with the composer that
    // was passed in.
    val screen: @Composable () -> Unit = {
        Column {
            Text(statusText)
            if (busy) Text(connectionBusyText)
            // The step index starts at zero and is shown from one, so currentPasteStep 0 reads
            // "Step 1".
            Text("Step ${currentPasteStep + 1} • $recommendedServer")
            // Integer division rounds down, so 2,499,999 bytes shows as 2 MB.
            Text("Used today: ${usage.totalBytes / 1_000_000} MB • ${traffic.receivedBytes + traffic.sentBytes} bytes this session")
            if (permissionHelpText.isNotBlank()) Text(permissionHelpText)
            if (showGetPermissionButton) TextButton(onClick = onRefreshPermission) { Text("Get permission") }
            if (guided) {
                // Back is disabled on the first step, index 0.
                TextButton(onClick = onGoPrevStep, enabled = currentPasteStep > 0) { Text("Back") }
                TextButton(onClick = onGoNextStep, enabled = canGoNext) { Text("Next") }
                TextButton(onClick = onGoPasteStep) { Text("Paste configuration") }
                if (showOtherReady) TextButton(onClick = onGoReadyStep) { Text("Ready") }
            }
            TextButton(onClick = onImport) { Text(buildAutoText) }
            // A null connection status counts as no recent handshake and shows "Connect"; the
            // button is disabled while busy.
            Button(onClick = onToggle, enabled = !busy) { Text(if (connectionStatus?.recentHandshake == true) "Disconnect" else "Connect") }
            TextButton(onClick = onExportDiagnostic) { Text("Export diagnostic") }
            TextButton(onClick = onRestartGuide) { Text("Restart guide") }
        }
    }
    // A composable lambda is compiled to (Composer, Int) -> Unit.
    @Suppress("UNCHECKED_CAST")
    (screen as (Composer, Int) -> Unit)(checkNotNull(composer), changedFlags or 1)
    return Unit
}

// Refreshes the guided setup's server pick: clears unread notes and loads the first connectable server.
internal fun refreshGuidedSetupServer(
    initialTab: String,
    unreadCount: MutableState<Int>,
    unreadSummary: MutableState<String>,
    status: MutableState<String>,
    connectionMsg: String,
    onUpdated: () -> Unit,
    scope: CoroutineScope,
    currentServer: MutableState<ServerPayload?>,
    busy: MutableState<Boolean>,
    authRequired: MutableState<Boolean>,
) {
    // While busy, nothing happens, not even the reset of unread notes below.
    if (busy.value) return
    unreadCount.value = 0
    unreadSummary.value = ""
    status.value = connectionMsg
    // When sign-in is required, unread notes and status are still reset, but no servers are
    // fetched.
    if (authRequired.value) return
    busy.value = true
    scope.launch {
        val servers = withContext(Dispatchers.IO) { runCatching { fetchOnlineServers(API_BASE_URL) } }
        busy.value = false
        servers.onSuccess { list ->
            currentServer.value = list.firstOrNull { it.connectable }?.let { ServerPayload(it.name, it.countryCode, it.status) }
            onUpdated()
        }.onFailure { status.value = "Could not load servers: ${it.message}" }
    }
}
