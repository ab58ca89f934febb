/*
 * Reloads the UPI order named by ref, passing the catalog through unchanged.
 */
package com.normevan

internal fun chooseLoadOrder(
    apiBase: String,
    account: String,
    available: PaidPlanCatalog,
    ref: String
): NativeUpiOrder {
    return loadUpiOrder(apiBase, account, available, ref)
}
