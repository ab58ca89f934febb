/*
 * Loads an account's UPI order history off the main thread and publishes it into shared Compose
 * states, so it can be passed wherever a (String, PaidPlanCatalog) suspend callback is expected.
 */
package com.normevan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpiHistoryLoader(
    private val apiBase: String,
    private val orderState: MutableState<NativeUpiOrder?>,
    private val historyState: MutableState<List<NativeUpiOrder>>,
    private val feedbackState: MutableState<String>
) : suspend (String, PaidPlanCatalog) -> Unit {
    /**
     * The catalog argument is accepted to fit the function type but is never read.
     */
    override suspend fun invoke(account: String, available: PaidPlanCatalog) {
        val orders = withContext(Dispatchers.IO) { loadUpiHistory(apiBase, account) }
        // The selected order is cleared before the new list arrives, so no selection from the
        // previous history stays shown.
        orderState.value = null
        historyState.value = orders
        feedbackState.value = if (orders.isEmpty()) "No payment orders found." else "Select an order to check its status."
    }
}
