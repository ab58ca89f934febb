package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Display names for the two supported VPN locations; any other code has none.
internal fun countryName(code: String): String? = when (code) {
    "CA" -> "Canada"
    "IN" -> "India"
    else -> null
}

@Composable
internal fun RowScope.AccountButtonLabel(email: String?) {
    Text(email ?: "Sign in", color = Neon, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}
