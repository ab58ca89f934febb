/*
 * Runs the sign-out work off the main thread, then writes its outcome into Compose state: the
 * connection flag, the verification flag, the signing-out flag and a user-facing message.
 */
package com.normevan

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signOutUpdate(
    context: Context,
    old: AccountSession?,
    vpn: WireGuardTunnel,
    isConnected: MutableState<Boolean>,
    internetVerified: MutableState<Boolean>,
    signingOut: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // signOutWork does storage, tunnel and network calls, so it runs on Dispatchers.IO and its
    // results return here before any state is written.
    val (cleared, remote) = withContext(Dispatchers.IO) { signOutWork(context, old, vpn) }
    // The app stays marked connected unless the tunnel was confirmed down.
    isConnected.value = !cleared
    internetVerified.value = false
    signingOut.value = false
    message.value =
        when {
            // An unconfirmed tunnel stop takes precedence over the logout result.
            !cleared -> "Signed out locally. VPN shutdown not confirmed. Disconnect in Android VPN settings."
            remote.isSuccess -> "Signed out."
            else -> "Signed out locally. Server revocation could not be confirmed."
        }
}
