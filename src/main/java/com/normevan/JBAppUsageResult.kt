/*
 * Fetches usage for a session from the fixed API base URL.
 */
package com.normevan

import kotlin.Result

internal fun jbAppUsageResult(session: String): Result<AuthClient.Usage> =
    AuthClient.usage(API_BASE_URL, session)
