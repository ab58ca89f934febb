/*
 * Shows the signed-in user's rewarded-ad bonus and lets them watch a rewarded ad or a test ad, or
 * open the ad privacy options. Progress loads in a LaunchedEffect keyed on the token and a refresh
 * counter. The progress and error holders reset when the token changes, while the status line that
 * RewardedAds callbacks write to survives.
 */
package com.normevan

import android.app.Activity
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun RewardsScreen(token: String?, apiBase: String, onPrivacyOptions: () -> Unit) {
    val activity = LocalContext.current as Activity
    // Keyed on the token so another account never sees the previous progress or error.
    val progressState: MutableState<RewardApi.Progress?> = remember(token) { mutableStateOf(null) }
    val errorState: MutableState<String?> = remember(token) { mutableStateOf(null) }
    val statusRefreshing: MutableState<Boolean> = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // Bumped by the refresh button to load the progress again.
    val refresh = remember { mutableIntStateOf(0) }
    // Reruns on a new token or whenever refresh is bumped; a signed-out user triggers no request.
    LaunchedEffect(token, refresh.intValue) {
        if (token.isNullOrBlank()) return@LaunchedEffect
        statusRefreshing.value = true
        // runCatching around getOrThrow turns both a failed Result and a thrown exception into one
        // failure value.
        val result = withContext(Dispatchers.IO) { runCatching { rewardsProgressResult(apiBase, token).getOrThrow() } }
        // A success sets progress and clears the error; a failure clears progress and stores the
        // message.
        progressState.value = result.getOrNull()
        errorState.value = result.exceptionOrNull()?.let { it.message ?: "Rewards are unavailable." }
        statusRefreshing.value = false
    }
    Text("Rewards", color = TextInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(7.dp))
    Text("Watch a rewarded ad to earn bonus data. Credit is added only after server verification.", color = Muted, fontSize = 13.sp)
    Spacer(Modifier.height(14.dp))
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Panel) {
        Column(Modifier.padding(16.dp)) {
            val progress = progressState.value
            val error = errorState.value
            // Progress wins over an error, and an error wins over the signed-out hint.
            when {
                progress != null -> {
                    // Integer division by one million, so 2_500_000 bytes shows as 2 MB.
                    Text("Bonus earned: ${progress.bonusBytes / 1_000_000} MB", color = TextInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(if (progress.enabled) "Rewarded ads: enabled" else "Rewarded ads: not enabled", color = Muted, fontSize = 12.sp)
                }
                error != null -> Text(error, color = Muted, fontSize = 13.sp)
                token.isNullOrBlank() -> Text("Sign in to earn bonus data.", color = Muted, fontSize = 13.sp)
                else -> Text("Loading reward progress…", color = Muted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            // Disabled when signed out; the ad's result message lands in status.
            Button(
                onClick = { RewardedAds.showRewardAd(activity, apiBase, token) { status.value = it } },
                modifier = Modifier.fillMaxWidth(), enabled = !token.isNullOrBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Neon),
            ) { RewardsAdLabel(token, progressState, errorState) }
            // Disabled while a load is running.
            TextButton(onClick = { refresh.intValue++ }, enabled = !statusRefreshing.value) { RewardsCheckLabel(statusRefreshing) }
        }
    }
    Spacer(Modifier.height(8.dp))
    TextButton(onClick = { RewardedAds.showTestAd(activity) { status.value = it } }) { Text("Try a test ad", color = Neon) }
    TextButton(onClick = onPrivacyOptions) { Text("Ad privacy options", color = Neon) }
    if (status.value.isNotEmpty()) Text(status.value, color = Muted, fontSize = 13.sp)
}
