/*
 * Picks the plan button's text from the sign-in token and whether the catalog allows buying that
 * plan.
 */
package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PlanActionLabel(
    token: String?,
    available: PaidPlanCatalog,
    plan: PaidPlan
) {
    Text(
        when {
            // This check runs first, so a null or blank token shows the sign-in prompt even for a
            // purchasable plan.
            token.isNullOrBlank() -> "Sign in to check eligibility"
            available.canPurchase(plan.code) -> "Select Plan · Scan & Pay"
            else -> "Payment unavailable"
        }
    )
}
