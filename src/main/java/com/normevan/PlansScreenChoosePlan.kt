/*
 * Starts a UPI checkout for a paid plan. It first checks that the catalog allows the purchase. It
 * then reads the account's order history on the IO dispatcher and either reuses open orders or
 * creates a new order. The outcome is written into the screen's Compose states. A new order or a
 * single open order goes through showPlansStatus, while several open orders are listed for
 * recovery.
 */
package com.normevan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun choosePlanSteps(
    plan:PaidPlan,
    apiBase:String,
    onVerified:()->Unit,
    orderState:MutableState<NativeUpiOrder?>,
    historyState:MutableState<List<NativeUpiOrder>>,
    utrState:MutableState<String>,
    feedbackState:MutableState<String>,
    accountToken:String,
    catalog:PaidPlanCatalog
){
    // A plan that cannot be purchased fails here, before any network call, so no order is created.
    if(!catalog.canPurchase(plan.code)){
        throw IllegalStateException("Direct UPI checkout is unavailable for this plan.")
    }
    // Open orders are returned instead of creating a new one
    val result = withContext(Dispatchers.IO){
        // Only orders with status "created" or "pending" count as open and block a new order.
        val openOrders = loadUpiHistory(apiBase,accountToken).filter{it.status in listOf("created","pending")}
        if(openOrders.isNotEmpty()){
            openOrders to null
        }else{
            val order = paymentRequest(apiBase,"/v1/payments/upi/create",accountToken,JSONObject().put("plan_code",plan.code).put("expected_amount_paise",plan.amountPaise))
            val ref = order.getString("order_ref")
            emptyList<NativeUpiOrder>() to upiOrderFrom(order,ref,catalog,plan)
        }
    }
    when {
        result.second != null -> showPlansStatus(onVerified,orderState,historyState,utrState,feedbackState,requireNotNull(result.second))
        // A single open order is reloaded by its ref so the shown status is current.
        result.first.size == 1 -> {
            val order = result.first.first()
            val refreshed = withContext(Dispatchers.IO){chooseLoadOrder(apiBase,accountToken,catalog,order.ref)}
            showPlansStatus(onVerified,orderState,historyState,utrState,feedbackState,refreshed)
        }
        else -> {
            orderState.value = null
            historyState.value = result.first
            feedbackState.value = "Existing orders found. Recover an order before paying again."
        }
    }
}
