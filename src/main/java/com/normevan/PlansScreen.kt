/*
 * Renders the Plans tab and drives UPI plan purchases: once signed in, it loads membership and the
 * paid plan catalog, then lists the plans, the order history and the current order. From there the
 * user can pay, submit a UTR, refresh an order or recover one by its reference. All screen state
 * lives in MutableState holders keyed on the token, so a new token starts from empty state. Each
 * button runs its network step through attempt, which reports failures in the shared feedback
 * line, and the order-changing steps receive the same order, history, utr and feedback holders
 * that showPlansStatus updates.
 */
package com.normevan

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows one order: selects it, clears the UTR, keeps it in history and describes its state. */
internal fun showPlansStatus(
    onVerified: () -> Unit,
    order: MutableState<NativeUpiOrder?>,
    history: MutableState<List<NativeUpiOrder>>,
    utr: MutableState<String>,
    feedback: MutableState<String>,
    current: NativeUpiOrder,
) {
    // Selecting the order first makes the order card below show it, and the UTR box is emptied so
    // text typed for an earlier order is not submitted with this one.
    order.value = current
    utr.value = ""
    val old = history.value
    // Upsert by ref: a known order is replaced where it stands, and a new one goes to the front.
    // With history [A, B], an updated B gives [A, B'], while a new C gives [C, A, B].
    history.value = if (old.any { it.ref == current.ref }) old.map { if (it.ref == current.ref) current else it } else listOf(current) + old
    // Activation wins over status, so an activated order reads as verified whatever its status
    // string says; unknown statuses are shown raw.
    val text = when {
        current.activated -> "Payment verified. Plan ${current.plan} is active."
        current.status == "pending" -> "Payment claim received. Waiting for bank verification."
        current.status == "created" -> "Order ${current.ref} created. Pay, then enter the 12-digit UTR."
        else -> "Order ${current.ref}: ${current.status}"
    }
    // A non-blank server message is appended after the chosen sentence.
    feedback.value = if (current.message.isNullOrBlank()) text else "$text ${current.message}"
    // The callback runs last, after every holder already has the verified order.
    if (current.activated) onVerified()
}

/**
 * Whole rupees print without decimals and other amounts with two: 10000 paise gives ₹100, and 4999
 * gives ₹49.99. Locale.US keeps the decimal separator a dot.
 */
private fun rupees(paise: Int): String =
    if (paise % 100 == 0) "₹${paise / 100}" else "₹" + String.format(Locale.US, "%.2f", paise / 100.0)

@Composable
internal fun PlansScreen(
    apiBase: String,
    connected: Boolean,
    busy: Boolean,
    token: String?,
    onSignIn: () -> Unit,
    onUsageRefresh: () -> Unit,
) {
    Text("Plans", color = TextInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(14.dp))
    // When signed out, only the sign-in prompt is drawn and nothing is loaded.
    if (token.isNullOrBlank()) {
        Text("Sign in to see your membership and plans.", color = Muted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        Button(onClick = onSignIn, colors = ButtonDefaults.buttonColors(containerColor = Neon)) { Text("Sign in") }
        return
    }
    val scope = rememberCoroutineScope()
    // Every holder is keyed on the token, so signing in as another account drops the previous
    // account's orders, history and typed text.
    val membership = remember(token) { mutableStateOf("Checking membership…") }
    val catalog = remember(token) { mutableStateOf<PaidPlanCatalog?>(null) }
    val order = remember(token) { mutableStateOf<NativeUpiOrder?>(null) }
    val history = remember(token) { mutableStateOf(emptyList<NativeUpiOrder>()) }
    val utr = remember(token) { mutableStateOf("") }
    val feedback = remember(token) { mutableStateOf("") }
    val ref = remember(token) { mutableStateOf("") }
    // Runs once per token: membership first, then the catalog, both off the main thread. A catalog
    // failure leaves catalog null and writes feedback, which the check further down shows.
    LaunchedEffect(token) {
        // On success, the plan and end date appear only when membership is active; on failure, the
        // exception's message or a fixed fallback is shown.
        membership.value = withContext(Dispatchers.IO) { membershipResult(apiBase, token) }.fold(
            { if (it.active) "${it.planCode} • until ${it.endsAt}" else "Free plan" },
            { it.message ?: "Membership unavailable." },
        )
        withContext(Dispatchers.IO) { fetchPaidPlanCatalogResult(apiBase, token) }
            .onSuccess { catalog.value = it }
            .onFailure { feedback.value = "Could not complete: ${it.message}" }
    }
    // Launches work in the composition's scope. Cancellation is rethrown so that leaving the
    // screen stops the work quietly; any other exception becomes the feedback line instead of
    // crashing.
    fun attempt(work: suspend () -> Unit) {
        scope.launch {
            try { work() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                feedback.value = "Could not complete: ${e.message}"
            }
        }
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Panel) {
        Column(Modifier.padding(16.dp)) {
            Text("Membership", color = Muted, fontSize = 12.sp)
            Text(membership.value, color = TextInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    val available = catalog.value
    // Without a catalog the plan, history and order controls cannot work, so the screen stops
    // after the membership card and any error.
    if (available == null) {
        if (feedback.value.isNotEmpty()) Text(feedback.value, color = Muted, fontSize = 13.sp)
        return
    }
    available.plans.forEach { plan ->
        Spacer(Modifier.height(10.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Panel) {
            Column(Modifier.padding(16.dp)) {
                Text(plan.code, color = TextInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("${rupees(plan.amountPaise)} • up to ${plan.userLimit} users", color = Muted, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // Only the plan buttons are disabled while busy; the other actions below ignore
                // busy.
                Button(
                    onClick = { attempt { choosePlanSteps(plan, apiBase, onUsageRefresh, order, history, utr, feedback, token, available) } },
                    modifier = Modifier.fillMaxWidth(), enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = Neon),
                ) { PlanActionLabel(token, available, plan) }
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    // Builds a loader from the shared holders and invokes it with the token and catalog.
    TextButton(onClick = { attempt { UpiHistoryLoader(apiBase, order, history, feedback)(token, available) } }) {
        Text("Order history", color = Neon)
    }
    // Each history row re-checks its own order, independently of the selected one.
    history.value.forEach { item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${item.ref} • ${item.plan} • ${rupees(item.amount)} • ${item.status}", Modifier.weight(1f), color = TextInk, fontSize = 12.sp)
            TextButton(onClick = {
                attempt { verifyPlanOrder(apiBase, item, onUsageRefresh, order, history, utr, feedback, token, available) }
            }) { Text("Check status", color = Neon) }
        }
    }
    order.value?.let { current ->
        Spacer(Modifier.height(10.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Panel) {
            Column(Modifier.padding(16.dp)) {
                Text("Order ${current.ref}", color = TextInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("${current.plan} • ${rupees(current.amount)} • ${current.status}", color = Muted, fontSize = 12.sp)
                // The payee line and QR image appear only when present; the QR bitmap is converted
                // for Compose.
                available.payee?.let { Text("Pay to $it", color = Muted, fontSize = 12.sp) }
                current.qr?.let {
                    Image(it.asImageBitmap(), "UPI payment QR code", Modifier.size(200.dp).align(Alignment.CenterHorizontally))
                }
                TextButton(onClick = {
                    attempt { verifyLiveOrder(apiBase, current, onUsageRefresh, order, history, utr, feedback, token, available) }
                }) { Text("Refresh order", color = Neon) }
                OutlinedTextField(utr.value, { utr.value = it }, Modifier.fillMaxWidth(), label = { Text("12-digit UTR") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // The typed UTR is passed as a value, alongside the utr holder itself.
                Button(
                    onClick = { attempt { claimUtr(apiBase, current, utr.value, onUsageRefresh, order, history, utr, feedback, token) } },
                    modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Neon),
                ) { Text("Submit UTR") }
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(ref.value, { ref.value = it }, Modifier.fillMaxWidth(), label = { Text("Order reference") }, singleLine = true)
    TextButton(onClick = {
        attempt {
            // The typed reference is trimmed before lookup. The load runs on IO, and its result
            // then goes through showPlansStatus, which calls onUsageRefresh if the order is
            // already activated.
            val found = withContext(Dispatchers.IO) { chooseLoadOrder(apiBase, token, available, ref.value.trim()) }
            showPlansStatus(onUsageRefresh, order, history, utr, feedback, found)
        }
    }) { Text("Recover order", color = Neon) }
    // Feedback from any action shows at the end of the screen.
    if (feedback.value.isNotEmpty()) Text(feedback.value, color = Muted, fontSize = 13.sp)
}
