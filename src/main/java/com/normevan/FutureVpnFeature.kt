package com.normevan

private data class FutureVpnFeature(
    val title: String,
    val description: String,
    val neededForActivation: String,
)
