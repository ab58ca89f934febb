/*
 * Submits a claimed UPI transaction reference for the current order and, once the server accepts
 * it as pending, hands a pending copy of the order and the shared state holders to
 * showPlansStatus.
 */
package com.normevan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun claimUtr(
    apiBase: String,
    current: NativeUpiOrder,
    claimed: String,
    onVerified: () -> Unit,
    order: MutableState<NativeUpiOrder?>,
    history: MutableState<List<NativeUpiOrder>>,
    utr: MutableState<String>,
    feedback: MutableState<String>,
    account: String
) {
    // The claimed reference must match upiUtrPattern before any request is sent; otherwise check
    // throws IllegalStateException.
    check(upiUtrPattern.matches(claimed)) { "Check failed." }
    // The blocking request runs on the IO dispatcher, off the caller's context.
    val response: JSONObject = withContext(Dispatchers.IO) {
        claimUtrRequest(apiBase, account, current, claimed)
    }
    // The claim must be accepted as pending and explicitly not yet activated.
    check(
        response.optString("status") == "pending_bank_verification" &&
            response.has("activated") &&
            !response.optBoolean("activated", true)
    ) { "Check failed." }
    // The shown order is built locally from current rather than fetched again, with any earlier
    // message cleared.
    showPlansStatus(
        onVerified, order, history, utr, feedback,
        current.copy(status = "pending", activated = false, message = null)
    )
}
