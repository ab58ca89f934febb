/*
 * Refreshes the current order from the server on the IO dispatcher, then passes the fetched result
 * and the shared state holders to showPlansStatus.
 */
package com.normevan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyLiveOrder(
    apiBase: String,
    current: NativeUpiOrder,
    onVerified: () -> Unit,
    order: MutableState<NativeUpiOrder?>,
    history: MutableState<List<NativeUpiOrder>>,
    utr: MutableState<String>,
    feedback: MutableState<String>,
    account: String,
    live: PaidPlanCatalog
) {
    val verifiedOrder: NativeUpiOrder = withContext(Dispatchers.IO) {
        loadLiveOrder(apiBase, account, live, current)
    }
    // The server's copy is shown; current supplies only its ref.
    showPlansStatus(onVerified, order, history, utr, feedback, verifiedOrder)
}
