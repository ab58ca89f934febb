/*
 * Chooses the main connect button's text from the busy and connected flags.
 */
package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.UltraButtonLabel(
    busy: Boolean,
    connected: Boolean
) {
    // Busy wins over connected, so busy=true shows "Please wait" whatever the connection state;
    // otherwise connected picks between "Disconnect" and "Quick connect".
    Text(if (busy) "Please wait" else if (connected) "Disconnect" else "Quick connect", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
