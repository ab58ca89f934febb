/*
 * Describes one VPN server's location, status and whether it is connectable.
 */
package com.normevan

internal data class VpnServer(
    val name: String,
    val region: String,
    val country: String?,
    val countryCode: String?,
    val status: String,
    val connectable: Boolean,
)
