package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun serverLocationLabel(enabled: Boolean, selectionEnabled: Boolean, selected: Boolean): @Composable RowScope.() -> Unit = {
    val t = when {
        !enabled -> "Not yet available"
        !selectionEnabled -> "Disconnect VPN to select"
        selected -> "Selected • Go to Connect"
        else -> "Select location"
    }
    Text(text = t, color = if (enabled) Neon else Muted)
}
