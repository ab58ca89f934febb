/*
 * Three Compose screens: a public-IP lookup view, a short support page and the settings menu. The
 * IP screen keeps a retry counter and a nullable Result; bumping the counter restarts its
 * LaunchedEffect, which clears the result and runs the lookup on the IO dispatcher. While the
 * result is null the screen shows a checking line and disables Check again. Settings renders its
 * shortcut rows from a table of labels and callbacks and keeps its own status and busy flags for
 * the update check.
 */
package com.normevan

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
internal fun IpLocationScreen(onServers: () -> Unit) {
    // Each increment is a new key for the LaunchedEffect below, which is how Check again reruns
    // the lookup.
    val attempt = remember { mutableIntStateOf(0) }
    val result = remember { mutableStateOf<Result<IpLocation>?>(null) }
    LaunchedEffect(attempt.intValue) {
        // Clearing first brings back the checking text and disables Check again until the new
        // lookup finishes, so taps cannot pile up restarts.
        result.value = null
        // ipLocationScreenResult already returns a Result, so a failed lookup is shown through
        // isFailure below rather than thrown out of the effect.
        result.value = withContext(Dispatchers.IO) { ipLocationScreenResult() }
    }
    Text("IP location", color = TextInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Panel) {
        Column(Modifier.padding(16.dp)) {
            val current = result.value
            when {
                current == null -> Text("Checking your public IP…", color = Muted, fontSize = 13.sp)
                current.isFailure -> Text("IP lookup failed: ${current.exceptionOrNull()?.message}", color = Muted, fontSize = 13.sp)
                else -> current.getOrNull()?.let { location ->
                    Text("Public IP: ${location.address}", color = TextInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("Country: ${location.country}", color = TextInk, fontSize = 13.sp)
                    // City and ISP lines appear only when the lookup supplied those values.
                    location.city?.let { Text("City: $it", color = Muted, fontSize = 13.sp) }
                    location.isp?.let { Text("ISP: $it", color = Muted, fontSize = 13.sp) }
                    Text("Source: ${location.source}", color = Muted, fontSize = 12.sp)
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    Row {
        // Enabled only once a result, success or failure, is present; a lookup in flight leaves
        // result null.
        TextButton(onClick = { attempt.intValue++ }, enabled = result.value != null) { Text("Check again", color = Neon) }
        TextButton(onClick = onServers) { Text("Change location", color = Neon) }
    }
}

@Composable
internal fun JBSupportScreen(onBack: () -> Unit) {
    Text("Support", color = TextInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Text("If the VPN connects but pages do not load, open Home and tap Repair connection.", color = Muted, fontSize = 13.sp)
    Spacer(Modifier.height(6.dp))
    Text("Use Check IP location to confirm that your traffic leaves through the VPN server.", color = Muted, fontSize = 13.sp)
    Spacer(Modifier.height(14.dp))
    Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Neon, contentColor = Ink)) { Text("Back to settings") }
}

@Composable
internal fun SettingsScreen(
    onAccount: () -> Unit,
    onPlans: () -> Unit,
    onRewards: () -> Unit,
    onIpLocation: () -> Unit,
    onServers: () -> Unit,
    onFuture: () -> Unit,
    onAdvanced: () -> Unit,
    onSupport: () -> Unit,
    privacyActivity: Activity?,
) {
    val scope = rememberCoroutineScope()
    // Text shown under the update button; nothing is drawn while it is blank.
    val status = remember { mutableStateOf("") }
    val available = remember { mutableStateOf(false) }
    // Set before launching the check so the button disables and relabels at once; updateCheck
    // receives this state with the other two.
    val checking = remember { mutableStateOf(false) }
    // Starts true on this screen and is handed to the privacy action, independent of the flag
    // JBApp keeps.
    val adPrivacyRequired = remember { mutableStateOf(true) }
    Text("Settings", color = TextInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(14.dp))
    // Each entry pairs an icon, title and subtitle triple with its navigation callback; rows
    // render in this order with 10 dp gaps.
    listOf(
        Triple("👤", "Account", "Sign in, sign out and session") to onAccount,
        Triple("💳", "Plans", "Free quota and paid plans") to onPlans,
        Triple("🎁", "Rewards", "Earn extra daily data") to onRewards,
        Triple("📍", "IP location", "Check your public IP address") to onIpLocation,
        Triple("🌍", "Servers", "Choose a VPN location") to onServers,
        Triple("🚀", "Future services", "Features that need more infrastructure") to onFuture,
        Triple("⚙️", "Advanced", "Auto-reconnect, DNS and split tunneling") to onAdvanced,
        Triple("💬", "Support", "Help with connection problems") to onSupport,
    ).forEach { (row, onClick) ->
        JBSettingsShortcut(row.first, row.second, row.third, onClick)
        Spacer(Modifier.height(10.dp))
    }
    Spacer(Modifier.height(6.dp))
    Button(
        onClick = {
            checking.value = true
            scope.launch { updateCheck(status, available, checking) }
        },
        enabled = !checking.value,
        colors = ButtonDefaults.buttonColors(containerColor = Neon, contentColor = Ink),
    ) { Text(if (checking.value) "Checking…" else "Check for updates") }
    if (status.value.isNotBlank()) Text(status.value, color = Muted, fontSize = 12.sp)
    // The privacy options entry is offered only when an Activity was supplied.
    if (privacyActivity != null) {
        Spacer(Modifier.height(8.dp))
        // A new action is built from the activity and flag on every tap and invoked straight away.
        TextButton(onClick = { UpdatePrivacyOptionsAction(privacyActivity, adPrivacyRequired)() }) { Text("Privacy options", color = Neon) }
    }
    Spacer(Modifier.height(10.dp))
    Text("Version 2.0.8", color = Muted, fontSize = 12.sp)
}
