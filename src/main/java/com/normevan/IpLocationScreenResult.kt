/*
 * Wraps fetchIpLocation so that anything it throws becomes a failed Result.
 */
package com.normevan

import kotlin.Result

internal fun ipLocationScreenResult(): Result<IpLocation> =
    runCatching { fetchIpLocation() }
