/*
 * Lists the VPN servers for a signed-in user, shows API latency, offers an on-demand API status
 * check, and lets the user pick a connectable server's country. The list and latency load in a
 * LaunchedEffect keyed on the API base, the token and a retry counter, and the Retry button bumps
 * that counter. Picking a server hands its country code to onSelect, and the currently selected
 * code decides how that server's button label is drawn.
 */
package com.normevan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ServerScreen(
    apiBase: String,
    token: String?,
    onSignIn: () -> Unit,
    selected: String,
    selectionEnabled: Boolean,
    onSelect: (String) -> Unit,
) {
    Text("Servers", color = TextInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    if (token.isNullOrBlank()) {
        Text("Sign in to see the VPN servers available to your account.", color = Muted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onSignIn, colors = ButtonDefaults.buttonColors(containerColor = Neon, contentColor = Ink)) { Text("Sign in") }
        return
    }
    val scope = rememberCoroutineScope()
    val retry = remember { mutableIntStateOf(0) }
    // These holders are not keyed, so they survive a token change until the effect below clears
    // them.
    val servers = remember { mutableStateOf<List<VpnServer>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val latency = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    // Clearing servers and error first makes the loading text show during every reload, retries
    // included.
    LaunchedEffect(apiBase, token, retry.intValue) {
        servers.value = null
        error.value = null
        // Success stores the list; failure stores a message, which the when below checks before
        // anything else.
        withContext(Dispatchers.IO) { serverListResult(apiBase) }
            .onSuccess { servers.value = it }
            .onFailure { error.value = it.message ?: "Unknown error" }
        // Latency is fetched after the list, whether or not the list load succeeded.
        latency.value = withContext(Dispatchers.IO) { serverLatencyResult(apiBase) }
    }
    if (latency.value.isNotBlank()) Text(latency.value, color = Muted, fontSize = 12.sp)
    TextButton(
        onClick = {
            checking.value = true
            scope.launch {
                // checkServerStatus sets both states only when the check returns; a failed check is reported here.
                runCatching { checkServerStatus(apiBase, status, checking) }
                    .onFailure { status.value = "API status unavailable: ${it.message}"; checking.value = false }
            }
        },
        enabled = !checking.value,
    ) { Text(if (checking.value) "Checking…" else "Check API status", color = Neon) }
    if (status.value.isNotBlank()) Text(status.value, color = Muted, fontSize = 12.sp)
    Spacer(Modifier.height(10.dp))
    val list = servers.value
    when {
        // An error hides the list and offers Retry, which bumps the counter and reruns the effect.
        error.value != null -> {
            Text("Could not load servers: ${error.value}", color = Muted, fontSize = 13.sp)
            TextButton(onClick = { retry.intValue++ }) { Text("Retry", color = Neon) }
        }
        list == null -> Text("Loading servers…", color = Muted, fontSize = 13.sp)
        // A loaded but empty list gets its own message, distinct from the loading text.
        list.isEmpty() -> Text("No servers are online right now.", color = Muted, fontSize = 13.sp)
        else -> list.forEach { server ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(17.dp), color = Panel) {
                Column(Modifier.padding(15.dp)) {
                    Text(server.name, color = TextInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // A null country is dropped: region "west" with no country shows just "west".
                    Text(listOfNotNull(server.region, server.country).joinToString(" • "), color = Muted, fontSize = 12.sp)
                    Text("Status: ${server.status}", color = if (server.connectable) Good else Muted, fontSize = 12.sp)
                    // A click does nothing for a server without a country code. The button is
                    // enabled only when the server is connectable and selection is allowed, and
                    // the label is told whether this server's code is the selected one.
                    TextButton(
                        onClick = { server.countryCode?.let(onSelect) },
                        enabled = server.connectable && selectionEnabled,
                        content = serverLocationLabel(server.connectable, selectionEnabled, server.countryCode == selected),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
