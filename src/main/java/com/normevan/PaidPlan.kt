/*
 * Immutable value pairing a plan code with an amount and a user limit.
 */
package com.normevan

internal data class PaidPlan(
    val code: String,
    val amountPaise: Int,
    val userLimit: Int,
)
