/*
 * Returns the system VPN consent intent, or null when already granted.
 */
package com.normevan

import android.content.Context
import android.content.Intent
import android.net.VpnService

object VpnPermission {
    fun consentIntent(context: Context): Intent? = VpnService.prepare(context)
}
