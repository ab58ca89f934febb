/*
 * Renders the startup screen from a shared startup result: a spinner while no failure is present,
 * or an error title, the exception's class name and a Retry button once it fails. This screen only
 * reads the result state. The only state it changes is the attempt counter, which the Retry button
 * increments. The title and version line appear in both cases.
 */
package com.normevan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import kotlin.Result

@Composable
internal fun StartupContent(
    startupState: MutableState<Result<Pair<AccountSession?, WireGuardTunnel>>?>,
    attemptState: MutableIntState
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("JB Pocket VPN", color = TextInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        // A null state (startup still running) and a successful result both yield a null error, so
        // both keep showing the spinner rather than the app.
        val error = startupState.value?.exceptionOrNull()
        if (error == null) {
            CircularProgressIndicator(color = Neon)
            Spacer(Modifier.height(12.dp))
            Text("Preparing your secure connection…", color = Muted, textAlign = TextAlign.Center)
        } else {
            Text("Unable to initialize the app.", color = TextInk, fontWeight = FontWeight.Bold)
            // Only the exception's simple class name is shown, not its message; for example, a
            // thrown SocketTimeoutException shows as "Startup error: SocketTimeoutException".
            Text(
                "Startup error: ${error::class.java.simpleName}",
                color = Muted,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            // Bumping the attempt counter restarts the startup work
            Button(onClick = { attemptState.intValue += 1 }) { Text("Retry") }
        }
        Spacer(Modifier.height(12.dp))
        Text("Version 2.0.8", color = Muted, fontSize = 12.sp)
    }
}
