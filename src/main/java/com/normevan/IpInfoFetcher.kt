/*
 * Wraps fetchIpInfoLocation as a no-argument function object returning an IpLocation.
 */
package com.normevan

object IpInfoFetcher : () -> IpLocation {
    override fun invoke(): IpLocation = fetchIpInfoLocation()
}
