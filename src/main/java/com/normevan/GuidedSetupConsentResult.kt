/*
 * Wraps the guided-setup screen's state holders, coroutine scope, context and tunnel into one
 * object that has the function type (ActivityResult) -> Unit, so it can be passed wherever such a
 * result callback is expected. Each call hands everything to onGuidedSetupConsent, which does the
 * actual work. The class adds no logic and no state of its own beyond its constructor fields.
 */
package com.normevan

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Handles an activity result. State holders are captured so onGuidedSetupConsent updates live
 * screen state. context and tunnel stay the references given at construction.
 */
class GuidedSetupConsentResult(
  @JvmField val scope: CoroutineScope,
  @JvmField val guided: MutableState<Boolean>,
  @JvmField val pasteStep: MutableState<Int>,
  @JvmField val usingOtherApps: MutableState<Boolean>,
  @JvmField val status: MutableState<String>,
  @JvmField val connectionMsg: MutableState<String>,
  @JvmField val busy: MutableState<Boolean>,
  @JvmField val configText: MutableState<String>,
  @JvmField val importHelpText: MutableState<String>,
  @JvmField val currentPasteStep: MutableState<Int>,
  @JvmField val currentHandshake: MutableState<Long>,
  @JvmField val counterState: MutableIntState,
  @JvmField val currentDownloadedBytes: MutableState<Long>,
  @JvmField val currentUploadedBytes: MutableState<Long>,
  @JvmField val pendingVpnStart: MutableState<Boolean>,
  @JvmField val traffic: MutableState<WireGuardTunnel.Traffic>,
  @JvmField val context: Context,
  @JvmField val tunnel: WireGuardTunnel,
  @JvmField val usage: MutableState<AuthClient.Usage?>,
  @JvmField val connectionStatus: MutableState<AuthClient.ConnectionStatus?>,
  @JvmField val permissionHelpText: MutableState<String>,
  @JvmField val serverHealth: MutableIntState,
  @JvmField val lastServerHealthCheckForSelected: MutableIntState
) : (ActivityResult) -> Unit {
  /**
   * Passes the 23 fields in declaration order, with the received ActivityResult last. The result
   * code is not checked here, so both an approved and a cancelled result reach
   * onGuidedSetupConsent.
   */
  override operator fun invoke(activityResult: ActivityResult): Unit =
      onGuidedSetupConsent(scope, guided, pasteStep,
      usingOtherApps, status, connectionMsg, busy, configText, importHelpText,
      currentPasteStep, currentHandshake, counterState, currentDownloadedBytes,
      currentUploadedBytes, pendingVpnStart, traffic, context, tunnel, usage,
      connectionStatus, permissionHelpText, serverHealth, lastServerHealthCheckForSelected, activityResult)
}
