/*
 * Fetches the paid plan catalog, wrapping any thrown exception in a failed Result.
 */
package com.normevan

internal suspend fun fetchPaidPlanCatalogResult(apiBase: String, token: String): Result<PaidPlanCatalog> =
    runCatching { fetchPaidPlanCatalog(apiBase, token) }
