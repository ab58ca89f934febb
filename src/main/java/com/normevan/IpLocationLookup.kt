/*
 * Finds the device's public IP address and country by asking three public services in turn. Each
 * fetch function either returns an IpLocation or throws; a check failure counts the same as a
 * network error.
 */
package com.normevan

/** Tries each public IP service in turn; the first answer wins, else the last error is thrown. */
internal fun fetchIpLocation(): IpLocation {
    // Each failure replaces last, so the error thrown is the one from the last fetcher tried.
    var last: Exception = IllegalStateException("IP lookup unavailable.")
    for (fetcher in listOf(CloudflareIpFetcher, IpInfoFetcher, IpWhoIsFetcher)) {
        try {
            // The first success returns at once, and later services are not contacted.
            return fetcher()
        } catch (e: Exception) {
            last = e
        }
    }
    throw last
}

internal fun fetchCloudflareIpLocation(): IpLocation {
    // The trace is plain "key=value" lines.
    val fields = ApiHttp.ok("https://www.cloudflare.com/cdn-cgi/trace").lines()
        .mapNotNull { line -> line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }
        .toMap()
    val ip = fields["ip"].orEmpty()
    val country = fields["loc"].orEmpty()
    check(ip.isNotBlank() && country.isNotBlank()) { "Cloudflare trace incomplete." }
    return IpLocation(address = ip, country = country, city = null, source = "Cloudflare")
}

internal fun fetchIpInfoLocation(): IpLocation {
    val json = ApiHttp.json("https://ipinfo.io/json")
    val ip = json.optString("ip")
    val country = json.optString("country")
    check(ip.isNotBlank() && country.isNotBlank()) { "ipinfo.io answer incomplete." }
    return IpLocation(
        address = ip,
        country = country,
        city = json.optString("city").ifBlank { null },
        source = "ipinfo.io",
        isp = json.optString("org").ifBlank { null },
    )
}

internal fun fetchIpWhoIsLocation(): IpLocation {
    val json = ApiHttp.json("https://ipwho.is/")
    // A missing success flag counts as false, and the service's own message is used when it has
    // one.
    check(json.optBoolean("success", false)) { json.optString("message").ifBlank { "ipwho.is lookup failed." } }
    val ip = json.optString("ip")
    // The country code is preferred, with the country name used only when the code is blank.
    val country = json.optString("country_code").ifBlank { json.optString("country") }
    check(ip.isNotBlank() && country.isNotBlank()) { "ipwho.is answer incomplete." }
    return IpLocation(
        address = ip,
        country = country,
        city = json.optString("city").ifBlank { null },
        source = "ipwho.is",
        isp = json.optJSONObject("connection")?.optString("isp")?.ifBlank { null },
    )
}
