/*
 * Treats the VPN as healthy exactly when vpnInternetProbe returns true.
 */
package com.normevan

import android.content.Context

internal fun vpnHealthy(context: Context): Boolean =
    vpnInternetProbe(context)
