/*
 * Renders the Neon-coloured speed-test button label, which shows a progress text while the test
 * runs.
 */
package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HomeScreenTextButtonLabel(speedTestBusy: Boolean) {
  Text(text = if (speedTestBusy) "Measuring…" else "Run speed & latency test", color = Neon)
}
