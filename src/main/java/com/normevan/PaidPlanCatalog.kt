/*
 * Groups an optional payee, a list of plans and two eligibility flags as one value.
 */
package com.normevan

internal data class PaidPlanCatalog(
    val payee: String?,
    val plans: List<PaidPlan>,
    val pilotMonthlyOnly: Boolean,
    val offerEligible: Boolean,
) {
    fun canPurchase(code: String): Boolean = false
}
