/*
 * Holds a profile name and its country.
 */
package com.normevan

internal data class V2Profile(
    val name: String,
    val country: String,
)
