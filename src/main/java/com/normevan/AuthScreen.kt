/*
 * Shows the account screen: a signed-in panel with Plans and Sign out when a token is present,
 * otherwise an email and password form. Sign in, Create account and Forgot password each run
 * through the local attempt helper. It sets busy, which disables every form button, clears the
 * status line, and writes any thrown message into status. Login runs on Dispatchers.IO and saves
 * the session, then passes the session and whether the save worked to onSignedIn. Create account
 * registers first and then reuses the same login step.
 */
package com.normevan

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun AuthScreen(
    email: String?,
    token: String?,
    apiBase: String,
    onPlans: () -> Unit,
    onSignedIn: (AccountSession, Boolean) -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    // The composition's context must be an Activity; the cast throws for any other Context.
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val emailInput = remember { mutableStateOf(email.orEmpty()) }
    val password = remember { mutableStateOf("") }
    Text("Account", color = TextInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(14.dp))
    // With a token, only the signed-in panel is drawn and the function returns, so none of the
    // form state below is shown.
    if (token != null) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Panel) {
            Column(Modifier.padding(18.dp)) {
                Text("Signed in as ${email.orEmpty()}", color = TextInk, fontSize = 15.sp)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onPlans, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Neon)) { Text("Plans") }
                TextButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out", color = Neon) }
            }
        }
        return
    }
    // Runs one request off the main thread; its error message becomes the status text.
    fun attempt(work: suspend () -> Unit) {
        // busy goes back to false in the finally block, so the buttons enable again after both
        // success and failure.
        busy.value = true
        status.value = ""
        scope.launch {
            // A failing Result from AuthClient reaches this catch through getOrThrow; an exception
            // with no message shows "Request failed.".
            try { work() } catch (e: Exception) { status.value = e.message ?: "Request failed." } finally { busy.value = false }
        }
    }
    suspend fun signIn() {
        // The email is trimmed and the password is sent exactly as typed, so spaces inside a
        // password are kept.
        val session = withContext(Dispatchers.IO) { AuthClient.login(apiBase, emailInput.value.trim(), password.value).getOrThrow() }
        // A failed save does not stop sign-in: the session still goes to onSignedIn, with false as
        // the second argument.
        val saved = withContext(Dispatchers.IO) { saveAccountSession(context, session).isSuccess }
        onSignedIn(session, saved)
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Panel) {
        Column(Modifier.padding(18.dp)) {
            OutlinedTextField(emailInput.value, { emailInput.value = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { attempt { signIn() } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = Neon),
            ) { Text("Sign in") }
            Button(
                onClick = {
                    attempt {
                        // If registration fails, getOrThrow throws before signIn runs, so no login
                        // is tried.
                        withContext(Dispatchers.IO) { AuthClient.register(apiBase, emailInput.value.trim(), password.value).getOrThrow() }
                        signIn()
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busy.value,
            ) { Text("Create account") }
            TextButton(
                onClick = {
                    attempt {
                        withContext(Dispatchers.IO) { AuthClient.requestPasswordReset(apiBase, emailInput.value).getOrThrow() }
                        // This text is set only when the reset call succeeds; a failure shows the
                        // error message instead.
                        status.value = "If that account exists, a reset email is on its way."
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busy.value,
            ) { Text("Forgot password?", color = Neon) }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { busy.value = true; scope.launch { authScreenSignIn(activity, apiBase, onSignedIn, context, status, busy) } },
                modifier = Modifier.fillMaxWidth(), enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = Ink),
            ) { AuthScreenButtonLabel(busy) }
        }
    }
    // attempt empties status at the start of each request, so this block disappears until a new
    // result arrives.
    if (status.value.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Text(status.value, color = Muted, fontSize = 13.sp)
    }
}
