/*
 * Parses the UPI payment API's catalog, order history and single-order answers into
 * PaidPlanCatalog and NativeUpiOrder values, and posts payment requests. Every call goes through
 * ApiHttp.json, so a non-2xx answer or a missing required field throws. Orders read from history
 * need plan_code and amount_paise. A single order loaded against the catalog falls back to its
 * plan's values instead.
 */
package com.normevan

import java.net.URLEncoder
import org.json.JSONObject

/** A bank UTR reference: exactly 12 digits. */
internal val upiUtrPattern = Regex("[0-9]{12}")

internal fun fetchPaidPlanCatalog(apiBase: String, token: String): PaidPlanCatalog {
    val json = ApiHttp.json(apiBase.trimEnd('/') + "/v1/payments/upi/catalog", token = token)
    val plans = json.getJSONArray("plans")
    // A missing code, amount_paise or user_limit in any plan fails the whole catalog; the two
    // optional flags default to false.
    return PaidPlanCatalog(
        payee = if (json.isNull("payee")) null else json.getString("payee"),
        plans = (0 until plans.length()).map { i ->
            val plan = plans.getJSONObject(i)
            PaidPlan(plan.getString("code"), plan.getInt("amount_paise"), plan.getInt("user_limit"))
        },
        pilotMonthlyOnly = json.optBoolean("pilot_monthly_only", false),
        offerEligible = json.optBoolean("offer_eligible", false),
    )
}

internal fun paymentRequest(apiBase: String, path: String, token: String, body: JSONObject): JSONObject =
    ApiHttp.json(apiBase.trimEnd('/') + path, "POST", token, body)

internal fun loadUpiHistory(apiBase: String, token: String): List<NativeUpiOrder> {
    val orders = ApiHttp.json(apiBase.trimEnd('/') + "/v1/payments/upi/orders", token = token).getJSONArray("orders")
    return (0 until orders.length()).map { i ->
        val order = orders.getJSONObject(i)
        // Each order's reference comes from its own order_ref field.
        upiOrder(order, order.getString("order_ref"))
    }
}

/** Fetches one order again; an order for a plan missing from the catalog is rejected. */
internal fun loadUpiOrder(apiBase: String, token: String, catalog: PaidPlanCatalog, ref: String): NativeUpiOrder {
    // URLEncoder turns a '/' in the ref into %2F, so the ref stays one path segment.
    val url = apiBase.trimEnd('/') + "/v1/payments/upi/orders/" + URLEncoder.encode(ref, "UTF-8")
    val json = ApiHttp.json(url, token = token)
    val code = json.getString("plan_code")
    val plan = catalog.plans.firstOrNull { it.code == code } ?: throw IllegalStateException("Order plan is not offered.")
    return upiOrderFrom(json, ref, catalog, plan)
}

/** Plan and amount come from the order itself; qr stays null (catalog.payee would feed a QR image). */
@Suppress("UNUSED_PARAMETER")
internal fun upiOrderFrom(json: JSONObject, ref: String, catalog: PaidPlanCatalog, plan: PaidPlan): NativeUpiOrder =
    upiOrder(json, ref, plan)

/**
 * With a plan, an absent plan_code or amount_paise falls back to the plan: no amount_paise and a
 * 9900-paise plan gives 9900. Without a plan, both fields are required. Status is required in both
 * cases.
 */
private fun upiOrder(json: JSONObject, ref: String, plan: PaidPlan? = null) = NativeUpiOrder(
    ref = ref,
    plan = if (plan == null) json.getString("plan_code") else json.optString("plan_code", plan.code),
    amount = if (plan == null) json.getInt("amount_paise") else json.optInt("amount_paise", plan.amountPaise),
    status = json.getString("status"),
    activated = json.optBoolean("activated", false),
    message = if (json.isNull("message")) null else json.getString("message"),
)
