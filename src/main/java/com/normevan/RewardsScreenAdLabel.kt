/*
 * Picks the reward-ad button text from the sign-in, progress and error states, checked in order so
 * the first matching case wins.
 */
package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RewardsAdLabel(
    storedAccountToken:String?,
    progressState:MutableState<RewardApi.Progress?>,
    errorState:MutableState<String?>
){
    val label = when{
        storedAccountToken.isNullOrBlank() -> "Sign in to watch reward ads"
        // An unlocked reward that is not repeatable reads as unavailable even when ads are enabled
        // or an error is set.
        progressState.value?.unlocked == true && progressState.value?.repeatable != true -> "Repeat rewards unavailable"
        progressState.value?.enabled == false -> "Rewarded ads • Coming soon"
        errorState.value != null -> "Rewards are unavailable"
        progressState.value == null -> "Checking ad availability..."
        else -> "Watch ad • earn next +100 MB"
    }
    Text(label)
}
