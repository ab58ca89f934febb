/*
 * Draws a one-line VPN status strip: a small dot, a status label and a Details button. Dot and
 * label color depend only on `connected` and `busy`, while `serverConnection` changes only the
 * label text. The only state written here is `tab`, which the button sets to "Home".
 */
package com.normevan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ConnectionStatusRow(
    connected: Boolean,
    tab: MutableState<String>,
    busy: MutableState<Boolean>,
    serverConnection: MutableState<AuthClient.ConnectionStatus?>,
) {
    Row(
        Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(8.dp).background(
                if (connected && !busy.value) Good else Color(0xFF965000),
                shape = CircleShape,
            ),
        )
        Spacer(Modifier.width(8.dp))
        // Branch order sets priority: `busy` beats the quota flag, and the quota flag beats
        // `connected`. For example, busy true with quotaBlocked true still shows "Checking VPN
        // connection…".
        val label = when {
            busy.value -> "Checking VPN connection…"
            // Comparing with `== true` counts a null status as not blocked.
            serverConnection.value?.quotaBlocked == true -> "VPN quota reached • traffic blocked"
            connected -> "VPN connected • internet verified"
            else -> "VPN connected • internet not verified"
        }
        val tone = if (connected && !busy.value) Good else Muted
        // Weight 1 gives the label all the leftover width, which pushes the Details button to the
        // row's end.
        Text(label, Modifier.weight(1f), color = tone, fontSize = 12.sp)
        TextButton(
            onClick = { tab.value = "Home" },
            content = { Text("Details") },
        )
    }
}
