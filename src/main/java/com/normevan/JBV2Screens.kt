/*
 * Screens for saved locations and advanced settings, wrapped in titled V2Panel cards. The profiles
 * screen lists CA and IN and reports a choice through onSelect. The advanced screen loads DNS and
 * split-tunneling preferences once, lets the user edit copies held in local state and writes them
 * only when the matching Save button is tapped. System protection flags and the eligible app list
 * load in effects, and the app list is fetched only the first time the list is expanded. The
 * enabled flag disables every edit control at once.
 */
package com.normevan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each panel adds a 14 dp spacer after its surface, so callers can stack panels without their own
 * spacing.
 */
@Composable
private fun V2Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Panel) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = TextInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
    Spacer(Modifier.height(14.dp))
}

@Composable
internal fun JBV2ProfilesScreen(
    selected: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
    onServers: () -> Unit,
    onHome: () -> Unit,
) {
    // Names come from countryName, falling back to the code itself.
    val profiles = listOf("CA", "IN").map { V2Profile(countryName(it) ?: it, it) }
    V2Panel("Saved locations") {
        profiles.forEach { profile ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(profile.name, Modifier.weight(1f), color = TextInk, fontSize = 14.sp)
                // Every row calls onSelect with its own code; the current one is labelled Selected
                // but stays clickable while enabled.
                TextButton(onClick = { onSelect(profile.country) }, enabled = enabled) {
                    Text(if (profile.country == selected) "Selected" else "Use location", color = V2Accent)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Re-submits the current country; when disabled the label takes its busy form.
        Button(
            onClick = { onSelect(selected) },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = V2Accent, contentColor = Ink),
        ) { UltraButtonLabel(busy = !enabled, connected = false) }
    }
    // The same flag drives both screens: disabled here is treated as connected.
    JBProfilesScreen(connected = !enabled, onQuickConnect = { onSelect(selected) }, onCountries = onServers, onHome = onHome)
}

/**
 * Each DNS policy paired with its radio label, in display order.
 */
private val dnsModes = listOf(
    JBDnsPolicy.SERVER to "Server DNS",
    JBDnsPolicy.CLOUDFLARE to "Cloudflare",
    JBDnsPolicy.QUAD9 to "Quad9 (threat filtering)",
    JBDnsPolicy.CLOUDFLARE_SECURITY to "Cloudflare security",
    JBDnsPolicy.CUSTOM to "Custom",
)

@Composable
internal fun JBV2AdvancedScreen(
    onServers: () -> Unit,
    onProfiles: () -> Unit,
    onHome: () -> Unit,
    enabled: Boolean,
    reconnectEnabled: Boolean,
    onReconnectChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once per context; mode and custom are keyed on stored, so they are re-seeded only
    // when a new context loads new preferences.
    val stored = remember(context) { JBDnsPreferences.load(context) }
    var mode by remember(stored) { mutableStateOf(stored.mode) }
    var custom by remember(stored) { mutableStateOf(stored.custom) }
    var dnsStatus by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    // Null means not loaded yet; the list is kept after the panel collapses, so it loads at most
    // once per composition.
    var apps by remember { mutableStateOf<List<JBSplitPreferences.App>?>(null) }
    // Seeded from the saved selection; checkbox changes stay local until Save app selection.
    var excluded by remember(context) { mutableStateOf(JBSplitPreferences.selected(context)) }
    var splitStatus by remember { mutableStateOf<String?>(null) }
    var protection by remember { mutableStateOf<WireGuardTunnel.SystemProtection?>(null) }
    // Null until loaded; onOff shows it as Unknown meanwhile.
    LaunchedEffect(context) { protection = loadSystemProtection(context) }
    LaunchedEffect(expanded) { if (expanded && apps == null) apps = loadEligibleApps(context) }
    val onOff = { value: Boolean? -> when (value) { true -> "On"; false -> "Off"; null -> "Unknown" } }

    Text("Advanced settings", color = TextInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    if (!enabled) {
        Text("Disconnect the VPN to change advanced settings.", color = Muted, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
    }
    V2Panel("Connection") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Auto-reconnect", Modifier.weight(1f), color = TextInk, fontSize = 14.sp)
            Switch(checked = reconnectEnabled, onCheckedChange = onReconnectChange, enabled = enabled)
        }
    }
    V2Panel("DNS policy") {
        dnsModes.forEach { (value, label) ->
            Row(
                Modifier.fillMaxWidth().selectable(selected = mode == value, enabled = enabled, onClick = { mode = value }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = mode == value, onClick = null, enabled = enabled)
                Text(label, color = TextInk, fontSize = 13.sp)
            }
        }
        // The custom field is shown and editable whatever mode is chosen.
        OutlinedTextField(
            value = custom,
            onValueChange = { custom = it },
            enabled = enabled,
            singleLine = true,
            label = { Text("Custom DNS addresses") },
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(
            onClick = {
                dnsStatus = runCatching { JBDnsPreferences.save(context, JBDnsPreferences.Choice(mode, custom)) }
                    .fold({ "DNS preference saved." }, { it.message ?: "Could not save DNS preference." })
            },
            enabled = enabled,
        ) { Text("Save DNS", color = V2Accent) }
        dnsStatus?.let { Text(it, color = Muted, fontSize = 12.sp) }
    }
    V2Panel("Split tunneling") {
        TextButton(onClick = { expanded = !expanded }, enabled = enabled) { SplitAppsButtonLabel(expanded) }
        if (expanded) {
            val list = apps
            when {
                list == null -> Text("Loading apps…", color = Muted, fontSize = 12.sp)
                list.isEmpty() -> Text("No eligible apps found.", color = Muted, fontSize = 12.sp)
                else -> list.forEach { app ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = app.packageName in excluded,
                            onCheckedChange = { excluded = if (it) excluded + app.packageName else excluded - app.packageName },
                            enabled = enabled,
                        )
                        Text(app.name, color = TextInk, fontSize = 13.sp)
                    }
                }
            }
            TextButton(
                onClick = {
                    val selection = excluded
                    scope.launch {
                        // The save runs on the Default dispatcher, and its outcome becomes the
                        // status text.
                        splitStatus = withContext(Dispatchers.Default) { runCatching { JBSplitPreferences.save(context, selection) } }
                            .fold({ "Split tunneling saved." }, { it.message ?: "Could not save split tunneling." })
                    }
                },
                enabled = enabled,
            ) { Text("Save app selection", color = V2Accent) }
        }
        // The status stays visible after the list is collapsed.
        splitStatus?.let { Text(it, color = Muted, fontSize = 12.sp) }
    }
    V2Panel("System protection") {
        Text("Always-on VPN: ${onOff(protection?.alwaysOn)}", color = Muted, fontSize = 13.sp)
        Text("Block connections without VPN: ${onOff(protection?.lockdown)}", color = Muted, fontSize = 13.sp)
    }
    Row {
        TextButton(onClick = onServers) { Text("Servers", color = V2Accent) }
        TextButton(onClick = onProfiles) { Text("Profiles", color = V2Accent) }
        TextButton(onClick = onHome) { Text("Home", color = V2Accent) }
    }
}
