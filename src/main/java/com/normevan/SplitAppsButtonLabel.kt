/*
 * Labels the app list toggle, and its text depends on whether the list is expanded.
 */
package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SplitAppsButtonLabel(expanded: Boolean) {
    Text(if (expanded) "Hide app list" else "Select apps to exclude", color = V2Accent)
}
