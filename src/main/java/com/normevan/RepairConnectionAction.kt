/*
 * Packs the repair-connection handler into a `() -> Unit` object so it can be handed to a button
 * or callback with no arguments. It keeps references to the same kind of shared state holders,
 * scope, context and tunnel used by the connect-tap action. Unlike that action, it has no
 * permission launcher or disclosure states.
 */
package com.normevan

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import android.content.Context

internal class RepairConnectionAction(
    private val busy: MutableState<Boolean>,
    private val isConnected: MutableState<Boolean>,
    private val token: MutableState<String?>,
    private val email: MutableState<String?>,
    private val message: MutableState<String?>,
    private val scope: CoroutineScope,
    private val signingOut: MutableState<Boolean>,
    private val recoveryTicket: MutableState<JBRecoveryTicket?>,
    private val recoveryArmPending: MutableState<JBRecoveryTicket?>,
    private val recoveryPending: MutableState<JBRecoveryTicket?>,
    private val selectedCountry: MutableState<String>,
    private val savedSessionPending: MutableState<Boolean>,
    private val sessionRetry: MutableIntState,
    private val tab: MutableState<String>,
    private val internetVerified: MutableState<Boolean>,
    private val serverConnection: MutableState<AuthClient.ConnectionStatus?>,
    private val serverConnectionError: MutableState<String>,
    private val context: Context,
    private val vpn: WireGuardTunnel,
    private val reconnectEnabled: MutableState<Boolean>,
    private val isForeground: MutableState<Boolean>,
    private val networkChange: MutableIntState,
    private val connectionRefresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The arguments go in this callee's own order (busy first, scope sixth, context near the
        // end), which differs from the connect action's order. Copying an argument list between
        // the two would compile yet mismatch same-typed states such as the recovery tickets or the
        // `MutableIntState` counters.
        repairConnection(
            busy,
            isConnected,
            token,
            email,
            message,
            scope,
            signingOut,
            recoveryTicket,
            recoveryArmPending,
            recoveryPending,
            selectedCountry,
            savedSessionPending,
            sessionRetry,
            tab,
            internetVerified,
            serverConnection,
            serverConnectionError,
            context,
            vpn,
            reconnectEnabled,
            isForeground,
            networkChange,
            connectionRefresh,
        )
    }
}
