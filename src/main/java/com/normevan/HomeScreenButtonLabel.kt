/*
 * Renders the bold connect-button label inside a Row, choosing its text from the busy and
 * connected flags.
 */
package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.HomeScreenButtonLabel(
  busy: Boolean,
  connected: Boolean
) {
  // Busy takes priority, so busy with connected true still shows Please wait.
  Text(text = if (busy) "Please wait" else if (connected) "Disconnect VPN" else "Connect VPN",
      fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
