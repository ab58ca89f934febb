/*
 * Loads the saved session, which may be null, and pairs it with WireGuardTunnel.getInstance.
 */
package com.normevan

import android.content.Context

internal fun startupLoad(context: Context): Pair<AccountSession?, WireGuardTunnel> =
    SessionStore.load(context) to WireGuardTunnel.getInstance(context)
