/*
 * Loads the eligible app list on a background dispatcher, and any exception becomes an empty list.
 */
package com.normevan

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadEligibleApps(context: Context): List<JBSplitPreferences.App> = withContext(Dispatchers.Default) {
    runCatching { JBSplitPreferences.eligible(context) }.getOrDefault(emptyList())
}
