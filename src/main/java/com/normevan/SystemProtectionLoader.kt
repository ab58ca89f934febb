/*
 * Reads the tunnel's system protection state on a background dispatcher, and any failure yields a
 * SystemProtection with both values null.
 */
package com.normevan

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSystemProtection(context: Context): WireGuardTunnel.SystemProtection =
    withContext(Dispatchers.Default) {
        runCatching { WireGuardTunnel.getInstance(context).systemProtection() }
            .getOrDefault(WireGuardTunnel.SystemProtection(null, null))
    }
