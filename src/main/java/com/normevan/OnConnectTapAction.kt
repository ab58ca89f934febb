/*
 * Packs the connect-tap handler into one object that can be passed anywhere a `() -> Unit` click
 * callback is expected. It holds the coroutine scope, context, permission launcher, tunnel and
 * every shared Compose state holder that `onConnectTap` needs. Each call forwards all of them
 * unchanged. Because only the state holders are stored, not their values, each tap works with the
 * values current at that moment, and anything `onConnectTap` writes into them shows up in every
 * composable reading the same holders.
 */
package com.normevan

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing is computed here; the class only holds references, so the caller must build it with the
 * same holder instances the UI reads.
 */
internal class OnConnectTapAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val busy: MutableState<Boolean>,
    private val signingOut: MutableState<Boolean>,
    private val recoveryTicket: MutableState<JBRecoveryTicket?>,
    private val recoveryArmPending: MutableState<JBRecoveryTicket?>,
    private val recoveryPending: MutableState<JBRecoveryTicket?>,
    private val isConnected: MutableState<Boolean>,
    private val vpn: WireGuardTunnel,
    private val message: MutableState<String?>,
    private val savedSessionPending: MutableState<Boolean>,
    private val sessionRetry: MutableIntState,
    private val token: MutableState<String?>,
    private val tab: MutableState<String>,
    private val vpnDisclosureAccepted: MutableState<Boolean>,
    private val showVpnDisclosure: MutableState<Boolean>,
    private val selectedCountry: MutableState<String>,
    private val email: MutableState<String?>,
    private val internetVerified: MutableState<Boolean>,
    private val serverConnection: MutableState<AuthClient.ConnectionStatus?>,
    private val serverConnectionError: MutableState<String>,
    private val reconnectEnabled: MutableState<Boolean>,
    private val isForeground: MutableState<Boolean>,
    private val networkChange: MutableIntState,
    private val connectionRefresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional. Many share a type: several `MutableState<Boolean>`, three
        // `MutableState<JBRecoveryTicket?>` and three `MutableIntState` counters. Reordering these
        // properties or the callee's parameters would therefore compile yet silently swap states.
        onConnectTap(
            scope,
            context,
            permissionLauncher,
            busy,
            signingOut,
            recoveryTicket,
            recoveryArmPending,
            recoveryPending,
            isConnected,
            vpn,
            message,
            savedSessionPending,
            sessionRetry,
            token,
            tab,
            vpnDisclosureAccepted,
            showVpnDisclosure,
            selectedCountry,
            email,
            internetVerified,
            serverConnection,
            serverConnectionError,
            reconnectEnabled,
            isForeground,
            networkChange,
            connectionRefresh,
        )
    }
}
