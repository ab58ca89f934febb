/*
 * Packages runSpeedTest and its arguments (scope, busy flags, connection and network-change state,
 * result holder, context and message holder) into a no-argument callback for the UI.
 */
package com.normevan

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda keeps only these references and calls runSpeedTest again on every
 * invocation.
 */
internal fun speedTestAction(
    scope: CoroutineScope,
    speedTestBusy: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    networkChange: MutableIntState,
    speed: MutableState<String?>,
    context: Context,
    message: MutableState<String?>,
): () -> Unit = {
    runSpeedTest(scope, speedTestBusy, busy, isConnected, networkChange, speed, context, message)
}
