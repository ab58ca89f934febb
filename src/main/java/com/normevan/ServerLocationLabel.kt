/*
 * Builds a RowScope composable that shows one location status text, colored Neon when enabled and
 * Muted otherwise.
 */
package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun serverLocationLabel(enabled: Boolean, selectionEnabled: Boolean, selected: Boolean): @Composable RowScope.() -> Unit = {
    val label = when {
        !enabled -> "Not yet available"
        !selectionEnabled -> "Disconnect VPN to select"
        selected -> "Selected • Go to Connect"
        else -> "Select location"
    }
    Text(text = label, color = if (enabled) Neon else Muted)
}
