/*
 * Reloads an order against the given catalog on the IO dispatcher, then hands the result and the
 * shared state holders to showPlansStatus.
 */
package com.normevan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyPlanOrder(
    apiBase: String,
    item: NativeUpiOrder,
    onVerified: () -> Unit,
    order: MutableState<NativeUpiOrder?>,
    history: MutableState<List<NativeUpiOrder>>,
    utr: MutableState<String>,
    feedback: MutableState<String>,
    account: String,
    catalog: PaidPlanCatalog
) {
    val verifiedOrder: NativeUpiOrder = withContext(Dispatchers.IO) {
        loadOrderForPlan(apiBase, account, catalog, item)
    }
    // The fetched order replaces item for display; item supplies only its ref.
    showPlansStatus(onVerified, order, history, utr, feedback, verifiedOrder)
}
