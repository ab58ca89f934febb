/*
 * Wraps fetchCloudflareIpLocation as a no-argument function object returning an IpLocation.
 */
package com.normevan

object CloudflareIpFetcher : () -> IpLocation {
    override fun invoke(): IpLocation = fetchCloudflareIpLocation()
}
