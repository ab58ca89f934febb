/*
 * Measures server status on Dispatchers.IO, then stores the result in status and clears checking.
 */
package com.normevan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkServerStatus(
    apiBase: String,
    status: MutableState<String>,
    checking: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) { measureServerStatus(apiBase) }
    status.value = result
    // If the measurement throws, this line is skipped and checking stays true.
    checking.value = false
}
