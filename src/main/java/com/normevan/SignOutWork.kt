/*
 * Takes the stored session, stops the tunnel and logs the session out on the server, returning
 * whether the tunnel is down paired with the logout result.
 */
package com.normevan

import android.content.Context

import com.wireguard.android.backend.Tunnel

import kotlin.Pair
import kotlin.Result
import kotlin.Unit

internal suspend fun signOutWork(context: Context, old: AccountSession?, vpn: WireGuardTunnel): Pair<Boolean, Result<Unit>> {
    // The stored session wins; old is used only when the store returns null.
    val newest = SessionStore.takeAndClear(context) ?: old
    val stopped = runCatching { vpn.disconnect() == Tunnel.State.DOWN }.getOrDefault(false)
    // With no session at all, logout is skipped and counted as success.
    val remote = newest?.let { AuthClient.logout(API_BASE_URL, it.access) } ?: Result.success(Unit)
    return stopped to remote
}
