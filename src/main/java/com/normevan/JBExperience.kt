/*
 * Draws two screens of a VPN client with Jetpack Compose: a hero card whose ring colour, title and
 * detail text come from four status flags, and a profile screen with a quick-connect card and a
 * saved pin toggle. Neither composable does any connection work. Taps go up through the supplied
 * lambdas, so the caller owns the VPN state and recomposes these with new flags. The profile
 * screen reuses the shortcut row defined below, and all of them share the private palette at the
 * end of the file.
 */
package com.normevan

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Main connection surface with the connect ring and the country shortcut.
@Composable
fun JBConnectionHero(
    connected: Boolean,
    busy: Boolean,
    verified: Boolean,
    quotaReached: Boolean,
    onConnect: () -> Unit,
    onCountries: () -> Unit,
) {
    // Branches are tested in order, so quotaReached wins even when disconnected. With
    // connected=false and quotaReached=true the ring is amber, while the title below still says
    // the VPN is off because that chain tests !connected first. Connected but unverified is also
    // amber, and green needs both connected and verified. A change of target animates rather than
    // snapping.
    val ringColor by animateColorAsState(
        targetValue = when {
            quotaReached -> JBAmber
            connected && verified -> JBGreen
            connected -> JBAmber
            else -> JBPurple
        },
        label = "JB VPN ring status",
    )
    // Unlike the ring colour, this chain checks the disconnected case first, so quota and
    // verification wording only appears while connected.
    val title = when {
        !connected -> "Your VPN is off"
        quotaReached -> "Daily data limit reached"
        verified -> "Server handshake confirmed"
        else -> "Checking your secure tunnel"
    }
    // Uses the same branch order as title, so each title always pairs with its matching detail
    // line.
    val detail = when {
        !connected -> "Connect to start your WireGuard tunnel"
        quotaReached -> "Traffic is blocked until the daily quota resets"
        verified -> "Check your public IP to confirm browsing works"
        else -> "A tunnel can be active without internet access"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(30.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF39265D), Color(0xFF211C39), JBInk),
                ),
            )
            .border(1.dp, Color(0xFF594876), RoundedCornerShape(30.dp))
            .padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The header icon and label switch together on the same connected && verified test. The
        // icon has a null content description, which leaves the label as the only readable text.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (connected && verified) Icons.Filled.CheckCircle else Icons.Filled.Language,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ringColor,
            )
            Spacer(Modifier.size(8.dp))
            Text(
                text = if (connected && verified) "WIREGUARD • HANDSHAKE VERIFIED" else "JB POCKET VPN • WIREGUARD",
                color = JBMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Three circles are stacked in one centred Box and drawn in order: a soft glow, a thin
        // outer outline, then the tappable button on top. All take their colour from ringColor, so
        // they change together.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(194.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The glow fades from 34% to 4% alpha of the ring colour, then to transparent at the
            // edge of the 194dp circle.
            Box(
                modifier = Modifier
                    .size(194.dp)
                    .background(
                        Brush.radialGradient(
                            listOf(
                                ringColor.copy(alpha = 0.34f),
                                ringColor.copy(alpha = 0.04f),
                                Color.Transparent,
                            ),
                        ),
                        CircleShape,
                    ),
            )
            Box(
                modifier = Modifier
                    .size(165.dp)
                    .border(1.dp, ringColor.copy(alpha = 0.38f), CircleShape),
            )
            // Only this 142dp inner circle is clickable. Clicks are disabled while busy, so
            // repeated taps cannot fire onConnect during a pending change. The same onConnect
            // serves both connect and disconnect, so the caller must decide from its own state.
            Box(
                modifier = Modifier
                    .size(142.dp)
                    .clip(CircleShape)
                    .border(5.dp, ringColor, CircleShape)
                    .background(Brush.verticalGradient(listOf(Color(0xFF3D3558), Color(0xFF201A32))))
                    .clickable(enabled = !busy, onClick = onConnect),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // busy takes priority over connected: the spinner replaces the power icon and
                    // the label reads PLEASE WAIT whatever the connection flag is.
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.size(38.dp), color = Color.White)
                    } else {
                        // The content description names the action a tap will take, not the
                        // current state.
                        Icon(
                            Icons.Filled.PowerSettingsNew,
                            if (connected) "Disconnect" else "Connect",
                            modifier = Modifier.size(45.dp),
                            tint = Color.White,
                        )
                    }
                    Spacer(Modifier.height(7.dp))
                    Text(
                        text = if (busy) "PLEASE WAIT" else if (connected) "DISCONNECT" else "CONNECT",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
        Spacer(Modifier.height(15.dp))
        Text(title, color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(detail, color = JBMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // The whole card is the tap target for onCountries. The Change text is only a visual hint
        // with no handler of its own, and the location shown is fixed text that no parameter
        // affects.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onCountries),
            shape = RoundedCornerShape(17.dp),
            color = JBCard,
            content = {
                Row(
                    modifier = Modifier.padding(horizontal = 13.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("🌍", fontSize = 24.sp)
                    Spacer(Modifier.size(10.dp))
                    // weight(1f) gives the text column the leftover width, which pushes Change to
                    // the far edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Free United Kingdom", color = Color(0xFFEAF0FF), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("The only active JB provider location", color = JBMuted, fontSize = 11.sp)
                    }
                    Text("Change", color = JBPurple, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            },
        )
    }
}

// Profile screen; the pinned flag is kept in shared preferences.
@Composable
fun JBProfilesScreen(
    connected: Boolean,
    onQuickConnect: () -> Unit,
    onCountries: () -> Unit,
    onHome: () -> Unit,
) {
    val context = LocalContext.current
    // The preferences file is looked up once per context and then reused across recompositions.
    val preferences = remember(context) {
        context.getSharedPreferences("jb_pocket_vpn_profiles", Context.MODE_PRIVATE)
    }
    // Keyed on preferences, so the saved flag is read into state on first composition and re-read
    // only if the preferences object changes. After that, the state, not the file, drives the
    // bookmark icon and the button label.
    var pinned by remember(preferences) {
        mutableStateOf(preferences.getBoolean("primary_pinned", false))
    }
    // These children are emitted without a wrapping layout, so they stack vertically only if the
    // caller places this composable inside a Column or similar.
    Text("Connection profiles", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(7.dp))
    Text(
        "Save your preferred JB server. Profiles use your existing secure WireGuard account.",
        color = JBMuted,
        fontSize = 13.sp,
    )
    Spacer(Modifier.height(20.dp))
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(23.dp),
        color = JBCard,
        border = BorderStroke(1.dp, Color(0xFF51446C)),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(RoundedCornerShape(17.dp))
                        .background(Brush.linearGradient(listOf(Color(0xFF634BB1), JBPurple))),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Bolt, null, modifier = Modifier.size(27.dp), tint = Color.White)
                }
                Spacer(Modifier.size(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Quick connect", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text("Primary JB server • WireGuard", color = JBMuted, fontSize = 12.sp)
                }
                // The bookmark shows only while pinned; the flag has no other visible effect on
                // this card besides the toggle label.
                if (pinned) {
                    Icon(Icons.Filled.Bookmark, "Pinned profile", tint = JBPurple)
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "Connects through the single primary server currently assigned to your account. It does not create a second server or bypass the daily quota.",
                color = JBMuted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(18.dp))
            // The handler is picked at composition time. While connected, the button calls onHome
            // instead of reconnecting, and its label changes to match.
            Button(
                onClick = if (connected) onHome else onQuickConnect,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = JBPurple, contentColor = JBInk),
            ) {
                Text(if (connected) "View active connection" else "Connect using this profile", fontWeight = FontWeight.Bold)
            }
            // State is flipped first and the new value is then written, so the stored flag matches
            // what is shown. apply updates the in-memory preferences at once and writes to disk in
            // the background.
            TextButton(
                onClick = {
                    pinned = !pinned
                    preferences.edit().putBoolean("primary_pinned", pinned).apply()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (pinned) "Remove pinned profile" else "Pin as favorite", color = JBPurple)
            }
        }
    }
    Spacer(Modifier.height(22.dp))
    // Reuses the generic shortcut row, with the emoji passed as the leading symbol.
    JBSettingsShortcut("🌍", "Browse countries", "Discover locations and see which servers actually exist", onCountries)
    Spacer(Modifier.height(15.dp))
    Text(
        "Extra profile types and server switching require additional real server infrastructure. No premium or unavailable server is presented as connectable.",
        color = JBMuted,
        fontSize = 12.sp,
    )
}

/**
 * Renders a full-width tappable row with a leading symbol, a title above a description, and a
 * trailing arrow. The white card and its text colours are fixed here rather than taken from the
 * dark palette below.
 */
@Composable
fun JBSettingsShortcut(symbol: String, title: String, description: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(17.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE1EAF5)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(symbol, fontSize = 24.sp)
            Spacer(Modifier.size(12.dp))
            // weight(1f) lets the text column take the remaining width, so the arrow stays at the
            // far edge whatever the title length.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Color(0xFF152438), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(description, color = Color(0xFF50627A), fontSize = 11.sp)
            }
            // The arrow has no content description; the title text is what accessibility services
            // read for the row.
            Icon(Icons.Filled.KeyboardArrowRight, null, tint = Color(0xFF1467D8))
        }
    }
}

/**
 * Dark palette, private to this file. JBPurple marks the idle ring and action elements, JBAmber
 * covers both the quota and the unverified states, and JBGreen appears only for a verified
 * connection.
 */
private val JBInk = Color(0xFF171421)
private val JBCard = Color(0xFF252137)
private val JBPurple = Color(0xFF9275FF)
private val JBGreen = Color(0xFF5DE5BB)
private val JBAmber = Color(0xFFFFC783)
/**
 * Secondary text colour, used for captions and detail lines on the dark surfaces.
 */
private val JBMuted = Color(0xFFB3AEC9)
