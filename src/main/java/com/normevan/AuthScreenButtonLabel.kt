/*
 * Renders the white sign-in button label inside a Row, reading a shared busy flag so the text
 * changes while sign-in runs.
 */
package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.AuthScreenButtonLabel(busy: MutableState<Boolean>) {
  Text(text = if (busy.value) "Signing in…" else "Continue with Google",
      color = Color.White)
}
