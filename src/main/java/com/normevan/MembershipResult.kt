/*
 * Forwards the API base and token to AuthClient.membership, returning its Result unchanged.
 */
package com.normevan

fun membershipResult(apiBase: String, token: String): Result<AuthClient.Membership> =
    AuthClient.membership(apiBase, token)
