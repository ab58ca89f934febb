/*
 * Draws a text button that, when tapped, records acceptance of the VPN disclosure, hides the
 * disclosure and starts the connect flow straight away. Acceptance is written twice: to the
 * vpnDisclosureAccepted state that the screen observes, and to SharedPreferences under
 * "vpn_disclosure_accepted" so it survives restarts. The button itself reads almost none of its
 * many parameters. It forwards them unchanged to onConnectTap, so the connect flow reads and
 * updates the same MutableState and MutableIntState holders that the rest of the screen shares.
 * The caller supplies the button's label through the content lambda.
 */
package com.normevan

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Accepting the VPN disclosure stores the choice and continues the connect flow.
@Composable
internal fun JBAppVpnDisclosureButton(
    vpnPrivacyPrefs: SharedPreferences,
    showVpnDisclosure: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    scope: CoroutineScope,
    vpn: WireGuardTunnel,
    tab: MutableState<String>,
    context: Context,
    selectedCountry: MutableState<String>,
    serverConnection: MutableState<AuthClient.ConnectionStatus?>,
    serverConnectionError: MutableState<String>,
    isForeground: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vpnDisclosureAccepted: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    signingOut: MutableState<Boolean>,
    recoveryTicket: MutableState<JBRecoveryTicket?>,
    recoveryArmPending: MutableState<JBRecoveryTicket?>,
    recoveryPending: MutableState<JBRecoveryTicket?>,
    message: MutableState<String?>,
    savedSessionPending: MutableState<Boolean>,
    sessionRetry: MutableIntState,
    token: MutableState<String?>,
    email: MutableState<String?>,
    internetVerified: MutableState<Boolean>,
    reconnectEnabled: MutableState<Boolean>,
    networkChange: MutableIntState,
    connectionRefresh: MutableIntState,
    content: @Composable RowScope.() -> Unit
) {
    // The flag is set and the dialog hidden before onConnectTap runs, so the connect flow receives
    // vpnDisclosureAccepted already true and showVpnDisclosure already false. apply() updates the
    // in-memory preferences at once and writes to disk in the background, so the click handler
    // does not wait on storage. The content lambda is passed straight through as the button's
    // label.
    TextButton(
        onClick = {
            vpnDisclosureAccepted.value = true
            vpnPrivacyPrefs.edit().putBoolean("vpn_disclosure_accepted", true).apply()
            showVpnDisclosure.value = false
            onConnectTap(
                scope = scope,
                context = context,
                permissionLauncher = permissionLauncher,
                busy = busy,
                signingOut = signingOut,
                recoveryTicket = recoveryTicket,
                recoveryArmPending = recoveryArmPending,
                recoveryPending = recoveryPending,
                isConnected = isConnected,
                vpn = vpn,
                message = message,
                savedSessionPending = savedSessionPending,
                sessionRetry = sessionRetry,
                token = token,
                tab = tab,
                vpnDisclosureAccepted = vpnDisclosureAccepted,
                showVpnDisclosure = showVpnDisclosure,
                selectedCountry = selectedCountry,
                email = email,
                internetVerified = internetVerified,
                serverConnection = serverConnection,
                serverConnectionError = serverConnectionError,
                reconnectEnabled = reconnectEnabled,
                isForeground = isForeground,
                networkChange = networkChange,
                connectionRefresh = connectionRefresh
            )
        },
        content = content
    )
}
