package com.normevan

/**
 * Each run sends a new request to API_BASE_URL with the constructor token.
 */
class FetchUsage(private val token: String) {
    // Rethrows the failure held by the returned Result.
    suspend fun run(): AuthClient.Usage = AuthClient.usage(API_BASE_URL, token).getOrThrow()
}
