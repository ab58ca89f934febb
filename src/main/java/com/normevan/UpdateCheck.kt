/*
 * Fetches the published update on the IO dispatcher and writes the outcome into Compose state, and
 * the finally block clears checking on every path.
 */
package com.normevan

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateCheck(status: MutableState<String>, available: MutableState<Boolean>, checking: MutableState<Boolean>) {
    try {
        val published = withContext(Dispatchers.IO) { fetchPublishedUpdate() }
        if (published == null) status.value = "No verified signed APK is published yet."
        else if (published.first > BuildConfig.VERSION_CODE) { available.value = true; status.value = "Update available: ${published.second}" }
        else status.value = "You have the latest published version."
    } catch (cancellation: CancellationException) { throw cancellation }
      catch (_: Exception) { status.value = "Could not verify updates. Check the official download page or retry." }
    finally { checking.value = false }
}
