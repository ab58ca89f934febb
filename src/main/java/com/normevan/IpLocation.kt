package com.normevan

data class IpLocation(
    val address: String,
    val country: String,
    val city: String?,
    val source: String,
    val isp: String? = null,
) {
    override fun toString(): String =
        "IpLocation(address=$address, country=$country, city=$city, source=$source, isp=$isp)"
}
