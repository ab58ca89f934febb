/*
 * Runs Google sign-in on the calling coroutine, saves the returned session on the IO dispatcher,
 * and reports the result through onSignedIn on success or through the shared status text on
 * failure. The busy flag is cleared on every exit path, including failures and cancellation.
 */
package com.normevan

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Native Google sign-in through Credential Manager; saves the session and reports whether it was persisted.
internal suspend fun authScreenSignIn(
    host: Activity,
    apiBase: String,
    onSignedIn: (AccountSession, Boolean) -> Unit,
    context: Context,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val session = GoogleAuth.nativeSignIn(host, apiBase)
        val persisted = withContext(Dispatchers.IO) {
            // A failing save is swallowed here, so sign-in still completes with persisted false.
            runCatching { SessionStore.save(context, session) }.isSuccess
        }
        onSignedIn(session, persisted)
    } catch (err: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a sign-in error.
        throw err
    } catch (err: GetCredentialCancellationException) {
        // This case comes before GetCredentialException, which it extends, so a cancelled request
        // gets its own message.
        status.value =
            "Google sign-in cancelled or unavailable. Please try again. If this repeats, check the registered Android signing certificate."
    } catch (err: GetCredentialException) {
        status.value = "Google sign-in unavailable (" + err.javaClass.simpleName + "). Please try again."
    } catch (err: Exception) {
        status.value = "In-app Google sign-in could not be completed. Please retry."
    } finally {
        busy.value = false
    }
}
