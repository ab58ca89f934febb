/*
 * Builds the claim body, pairing the order's ref with the claimed reference, and sends it through
 * paymentRequest.
 */
package com.normevan

import org.json.JSONObject

internal fun claimUtrRequest(
    apiBase: String,
    account: String,
    current: NativeUpiOrder,
    claimed: String
): JSONObject {
    val body: JSONObject = JSONObject().put("order_ref", current.ref).put("claimed_utr", claimed)
    return paymentRequest(apiBase, "/v1/payments/upi/claim", account, body)
}
