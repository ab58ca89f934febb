/*
 * Builds a static Compose screen that lists what the app offers today and a fixed set of planned
 * services marked as not yet active. A private list supplies the planned entries, and the screen
 * turns each one into a card in list order. The screen holds no state and does no navigation of
 * its own. Its two buttons only invoke the callbacks that the caller passes in.
 */
package com.normevan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each entry's title, description and neededForActivation strings are read by the screen, which
 * shows them as the card heading, the body and the "Needs:" line. The list order is the order on
 * screen.
 */
private val futureVpnFeatures = listOf(
    FutureVpnFeature("More countries and regions", "Keep the searchable worldwide country directory.", "Real regional servers, provisioning, routing and successful device tests."),
    FutureVpnFeature("Multi-hop VPN", "Route through two trusted JB Pocket VPN servers for an optional additional layer.", "Two or more real servers, audited routing, quota accounting and DNS verification."),
    FutureVpnFeature("DNS threat blocking", "Optional filtering for known malicious domains and unwanted content.", "A controlled filtering DNS resolver and validated DNS-leak protection."),
    FutureVpnFeature("Stealth connection mode", "Alternative connection methods for networks where standard WireGuard is blocked.", "Supported server-side transport, client integration and reliability tests."),
    FutureVpnFeature("Advanced connection profiles", "Create shortcuts for different actual servers and connection policies.", "Multiple provisioned locations and tested per-profile routing."),
    FutureVpnFeature("Smart server selection", "Choose among live servers based on measured network quality.", "Multiple online endpoints, real latency/health telemetry and selection logic."),
    FutureVpnFeature("Expanded connection statistics", "Optional live reliability and performance diagnostics.", "Accurate device metrics and a tested privacy-preserving display.")
)

/**
 * Emits its children one after another with no wrapping layout, so the caller's container decides
 * how they are arranged. A vertical container, scrollable if the content may overflow, is needed
 * for the cards to read top to bottom.
 */
@Composable
fun JBPlannedFeaturesScreen(onCountries: () -> Unit, onHome: () -> Unit) {
    // The radius value of 18dp is used twice: as the gap below the intro text and as the corner
    // radius of each planned-feature card.
    val ink = Color(0xFF152438); val muted = Color(0xFF50627A); val blue = Color(0xFF1467D8); val white = Color.White; val radius = 18.dp
    Text("Future services", color = ink, fontSize = 27.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(7.dp))
    Text("Nothing has been removed from JB Pocket VPN. Services without live infrastructure stay here as future features, not fake working buttons.", color = muted, fontSize = 12.sp)
    Spacer(Modifier.height(radius))
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(19.dp), color = white, border = BorderStroke(1.dp, blue.copy(.55f))) {
        Column(Modifier.padding(18.dp)) {
            Text("Available in the current app", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            Text("WireGuard connect/disconnect, live Canada server listing, searchable country directory, quick-connect profile, speed test, public IP lookup, free daily quota, account and Android VPN settings. Actual phone and network verification are still required before publishing.", color = muted, fontSize = 12.sp)
            // onHome is passed straight through, so the screen does not decide where the user
            // goes. The default button content colour is overridden to white to sit on the blue
            // container.
            Spacer(Modifier.height(12.dp)); Button(onClick = onHome, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = blue, contentColor = Color.White), content = { Text("JB Pocket VPN" ) })
            // Only the container colour is set here, and the label's colour is given directly on
            // the Text, so the dark ink shows on the pale background.
            Spacer(Modifier.height(6.dp)); Button(onClick = onCountries, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE1EAF5))) { Text("Browse all countries", color = ink) }
        }
    }
    Spacer(Modifier.height(22.dp)); Text("Planned for the future", color = ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // Draws one card per entry, with a 10dp spacer after every card, including the last one.
    futureVpnFeatures.forEach { feature ->
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(radius), color = white, border = BorderStroke(1.dp, Color(0xFFE1EAF5))) {
            Column(Modifier.padding(16.dp)) {
                // weight(1f) gives the title all the width the badge does not need, so a long
                // title wraps and the "Future" badge stays at the right edge. The spacer's 5dp
                // horizontal padding gives a 10dp gap. The 50dp corner radius is larger than half
                // the badge height, so the badge is drawn as a pill.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text(feature.title, Modifier.weight(1f), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.padding(horizontal = 5.dp)); Surface(shape = RoundedCornerShape(50.dp), color = Color(0xFFE1EAF5)) { Text("Future", color = blue, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp)) } }
                Spacer(Modifier.height(8.dp)); Text(feature.description, color = muted, fontSize = 12.sp)
                // Prefixes the activation requirements with "Needs: " so they read as conditions
                // rather than description.
                Spacer(Modifier.height(6.dp)); Text("Needs: ${feature.neededForActivation}", color = muted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
    }
    // This 5dp is added to the last card's 10dp spacer, leaving a 15dp gap above the closing note.
    Spacer(Modifier.height(5.dp)); Text("Future services are not active yet. Only enable a feature after its real backend, privacy protections, network testing and store-policy checks are complete.", color = muted, fontSize = 11.sp)
}
