/*
 * Draws the home dashboard from the values passed in and holds no state of its own; every action
 * leaves through a callback. From top to bottom it shows the connection hero and connect button,
 * an optional message and the location. Below come a Connection panel (only while connected), a
 * Daily usage panel, the speed test and a row of links. HomePanel puts each titled section into
 * the same spaced, rounded card, and mb formats every byte count.
 */
package com.normevan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Uses decimal megabytes, and Locale.US so the decimal point is always '.'; for example, 1,234,567
 * bytes gives "1.2 MB".
 */
private fun mb(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)

@Composable
private fun HomePanel(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The spacer is inside HomePanel, so every panel starts 14 dp below whatever comes before it.
    Spacer(Modifier.height(14.dp))
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Panel) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = TextInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}

@Composable
internal fun HomeScreen(
    connected: Boolean,
    busy: Boolean,
    internetVerified: Boolean,
    message: String?,
    usage: AuthClient.Usage?,
    usageRefreshFailed: Boolean,
    traffic: WireGuardTunnel.Traffic,
    rateText: String,
    trafficStale: Boolean,
    serverConnection: AuthClient.ConnectionStatus?,
    serverConnectionError: String,
    speed: String?,
    speedTestBusy: Boolean,
    selectedCountry: String,
    excludedApps: Int,
    onConnect: () -> Unit,
    onServers: () -> Unit,
    onSpeedTest: () -> Unit,
    onIpLocation: () -> Unit,
    onUsageRefresh: () -> Unit,
    onPlans: () -> Unit,
    onRewards: () -> Unit,
    onRefreshConnection: () -> Unit,
    onRepair: () -> Unit,
) {
    // quotaBlocked counts as true only when a server status exists and its flag is set; a null
    // status counts as not blocked.
    JBConnectionHero(connected, busy, internetVerified, serverConnection?.quotaBlocked == true, onConnect, onServers)
    Spacer(Modifier.height(14.dp))
    // Disabled while busy; HomeScreenButtonLabel gets both busy and connected to choose its text.
    Button(
        onClick = onConnect,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Neon, contentColor = Ink),
    ) { HomeScreenButtonLabel(busy, connected) }
    if (message != null) {
        Spacer(Modifier.height(10.dp))
        Text(message, color = TextInk, fontSize = 13.sp)
    }
    Spacer(Modifier.height(8.dp))
    // If countryName returns null, the raw selectedCountry value is shown.
    Text("Location: ${countryName(selectedCountry) ?: selectedCountry}", color = Muted, fontSize = 13.sp)
    if (connected) {
        HomePanel("Connection") {
            // A non-blank error takes precedence over the server status; if the error is blank and
            // the status is null, neither line is shown.
            if (serverConnectionError.isNotBlank()) {
                Text(serverConnectionError, color = Muted, fontSize = 12.sp)
            } else if (serverConnection != null) {
                val yes = { ok: Boolean -> if (ok) "yes" else "no" }
                Text("Registered: ${yes(serverConnection.registered)} • Peer installed: ${yes(serverConnection.peerInstalled)}", color = Muted, fontSize = 12.sp)
                // A null age reads "none yet", and 12 reads "12 s ago".
                Text("Last handshake: ${serverConnection.handshakeAgeSeconds?.let { "$it s ago" } ?: "none yet"}", color = Muted, fontSize = 12.sp)
                Text("Server received ${mb(serverConnection.receivedBytes)} • sent ${mb(serverConnection.sentBytes)}", color = Muted, fontSize = 12.sp)
                if (serverConnection.quotaBlocked) Text("Quota blocked: traffic is paused until the daily reset.", color = Muted, fontSize = 12.sp)
            }
            // The device's own traffic counts are shown whether or not the server status loaded.
            Text("Received ${mb(traffic.receivedBytes)} • Sent ${mb(traffic.sentBytes)}", color = TextInk, fontSize = 13.sp)
            if (rateText.isNotBlank()) Text(rateText, color = Good, fontSize = 12.sp)
            if (trafficStale) Text("Traffic figures are stale.", color = Muted, fontSize = 12.sp)
            // The split-tunnel line appears only when at least one app is excluded.
            if (excludedApps > 0) Text("Split tunnel: $excludedApps apps excluded", color = Muted, fontSize = 12.sp)
            Row {
                TextButton(onClick = onRefreshConnection) { Text("Refresh status", color = Neon) }
                TextButton(onClick = onRepair) { Text("Repair connection", color = Neon) }
            }
        }
    }
    HomePanel("Daily usage") {
        if (usage == null) {
            Text("Usage not loaded yet.", color = Muted, fontSize = 12.sp)
        } else {
            // A null limit means an unlimited plan: no progress bar is drawn and "No daily limit"
            // is shown.
            val limit = usage.limitBytes
            Text("Used: ${mb(usage.totalBytes)}", color = TextInk, fontSize = 13.sp)
            if (limit != null) {
                // A null remainingBytes is shown as 0.0 MB.
                Text("Limit: ${mb(limit)} • Remaining: ${mb(usage.remainingBytes ?: 0)}", color = Muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { JBQuotaPolicy.usedFraction(usage.totalBytes, limit) },
                    modifier = Modifier.fillMaxWidth(),
                    color = Neon,
                )
            } else {
                Text("No daily limit", color = Muted, fontSize = 12.sp)
            }
            if (usage.note.isNotBlank()) Text(usage.note, color = Muted, fontSize = 12.sp)
        }
        // This note is independent of the usage figures, so it can appear beside older figures
        // that are still loaded.
        if (usageRefreshFailed) Text("Usage could not be refreshed.", color = Muted, fontSize = 12.sp)
        TextButton(onClick = onUsageRefresh) { Text("Refresh usage", color = Neon) }
    }
    Spacer(Modifier.height(10.dp))
    // Disabled while a test runs; HomeScreenTextButtonLabel picks the label from the same flag.
    TextButton(onClick = onSpeedTest, enabled = !speedTestBusy) { HomeScreenTextButtonLabel(speedTestBusy) }
    if (speed != null) Text(speed, color = TextInk, fontSize = 12.sp)
    Spacer(Modifier.height(10.dp))
    Row {
        // Each of the three links has weight 1f, so they split the row into equal thirds.
        TextButton(onClick = onIpLocation, modifier = Modifier.weight(1f)) { Text("Check IP location", color = Neon) }
        TextButton(onClick = onPlans, modifier = Modifier.weight(1f)) { Text("Plans", color = Neon) }
        TextButton(onClick = onRewards, modifier = Modifier.weight(1f)) { Text("Rewards", color = Neon) }
    }
}
