/*
 * API base URL taken from the build configuration, plus the color constants the Compose screens
 * share.
 */
package com.normevan

import androidx.compose.ui.graphics.Color

val API_BASE_URL: String = BuildConfig.JB_API_BASE_URL

val Ink = Color(0xFF171421)
val TextInk = Color(0xFFF3F0FF)
val Neon = Color(0xFF9275FF)
val Panel = Color(0xFF252137)
val Muted = Color(0xFFB3AEC9)
val Good = Color(0xFF5DE5BB)
val V2Accent = Color(0xFF7FD4FF)
