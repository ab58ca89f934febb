/*
 * Asks the server for this device's connection status and turns every failure into a failed
 * Result. A missing email or a missing stored device key fails it before any network call is made.
 */
package com.normevan

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.Result
import kotlin.jvm.internal.Ref

internal suspend fun jbAppConnectionResult(
    context: Context,
    currentToken: String,
    earlyChecks: Ref.IntRef,
    email: MutableState<String?>,
    selectedCountry: MutableState<String>
): Result<AuthClient.ConnectionStatus> =
    runCatching {
        val currentEmail = email.value ?: error("Account unavailable")
        val keys = DeviceWireGuardKeys.getExisting(context, currentEmail)
            ?: error("Device key missing. Reconnect to recover your configuration.")
        // getOrThrow rethrows a failed client Result, so runCatching reports that same error.
        AuthClient.connectionStatus(
            API_BASE_URL,
            currentToken,
            keys.publicKeyBase64,
            // The first few checks use a shorter timeout
            if (earlyChecks.element < 3) 3500 else 8000,
            selectedCountry.value
        ).getOrThrow()
    }
