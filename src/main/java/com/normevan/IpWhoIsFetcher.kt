/*
 * Wraps fetchIpWhoIsLocation as a no-argument function object returning an IpLocation.
 */
package com.normevan

object IpWhoIsFetcher : () -> IpLocation {
    override fun invoke(): IpLocation = fetchIpWhoIsLocation()
}
