/*
 * Refetches the given order by its ref against the live catalog.
 */
package com.normevan

internal fun loadLiveOrder(
    apiBase: String,
    account: String,
    live: PaidPlanCatalog,
    current: NativeUpiOrder
): NativeUpiOrder {
    return loadUpiOrder(apiBase, account, live, current.ref)
}
