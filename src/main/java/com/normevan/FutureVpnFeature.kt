/*
 * Describes a VPN feature by title, description and what its activation needs.
 */
package com.normevan

internal data class FutureVpnFeature(
    val title: String,
    val description: String,
    val neededForActivation: String,
)
