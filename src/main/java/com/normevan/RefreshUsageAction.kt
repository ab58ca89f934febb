/*
 * Builds a no-argument callback that runs refreshUsage with the captured token, tab and counter
 * state holders.
 */
package com.normevan

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun refreshUsageAction(
    token: MutableState<String?>,
    tab: MutableState<String>,
    usageRefreshRequest: MutableIntState,
): () -> Unit = {
    refreshUsage(token, tab, usageRefreshRequest)
}
