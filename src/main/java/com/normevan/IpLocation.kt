/*
 * Looked-up location of an IP address, with optional city and ISP.
 */
package com.normevan

data class IpLocation(
    val address: String,
    val country: String,
    val city: String?,
    val source: String,
    val isp: String? = null,
)
