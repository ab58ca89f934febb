/*
 * Runs a speed measurement against API_BASE_URL, passing whether a VPN is expected.
 */
package com.normevan

import android.content.Context

class MeasureSpeed(private val context: Context, private val expectedVpn: Boolean) {
    suspend fun run(): JBSpeedMetrics.Result = JBSpeedDiagnostics.measure(context, expectedVpn, API_BASE_URL)
}
