/*
 * Wraps a call to refreshGuidedSetupServer in a no-argument callback that can be stored and
 * invoked later.
 */
package com.normevan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * connectionMsg is captured as a plain String and stays fixed, while status, busy, currentServer
 * and authRequired are state holders the refresh can read and update live.
 */
class GuidedSetupServerRefresh(
  @JvmField val initialTab: String,
  @JvmField val unreadCount: MutableState<Int>,
  @JvmField val unreadSummary: MutableState<String>,
  @JvmField val status: MutableState<String>,
  @JvmField val connectionMsg: String,
  @JvmField val onUpdated: () -> Unit,
  @JvmField val scope: CoroutineScope,
  @JvmField val currentServer: MutableState<ServerPayload?>,
  @JvmField val busy: MutableState<Boolean>,
  @JvmField val authRequired: MutableState<Boolean>
) : () -> Unit {
  override operator fun invoke() {
    // Argument order must match refreshGuidedSetupServer exactly, since several neighbours share a type.
    refreshGuidedSetupServer(initialTab, unreadCount, unreadSummary,
        status, connectionMsg, onUpdated, scope, currentServer, busy,
        authRequired)
  }
}
