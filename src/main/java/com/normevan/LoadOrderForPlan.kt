/*
 * Reloads the given order through loadUpiOrder, keyed only by its ref.
 */
package com.normevan

internal fun loadOrderForPlan(
    apiBase: String,
    account: String,
    current: PaidPlanCatalog,
    item: NativeUpiOrder
): NativeUpiOrder {
    return loadUpiOrder(apiBase, account, current, item.ref)
}
