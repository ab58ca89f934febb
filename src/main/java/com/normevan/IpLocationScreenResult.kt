package com.normevan

import kotlin.Result

/**
 * Any exception from fetchIpLocation becomes a failure Result instead of propagating.
 */
private fun ipLocationScreenResult(): Result<IpLocation> =
    runCatching { fetchIpLocation() }
