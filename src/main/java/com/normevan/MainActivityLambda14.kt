package com.normevan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are read and written live when invoked. initialTab and connectionMsg are
 * plain strings fixed at construction.
 */
class MainActivityLambda14(
  @JvmField val `$initialTab`: String,
  @JvmField val `$unreadCount`: MutableState<Int>,
  @JvmField val `$unreadSummary`: MutableState<String>,
  @JvmField val `$status`: MutableState<String>,
  @JvmField val `$connectionMsg`: String,
  @JvmField val `$onUpdated`: Function0<Unit>,
  @JvmField val `$state`: CoroutineScope,
  @JvmField val `$currentServer`: MutableState<ServerPayload?>,
  @JvmField val `$busy`: MutableState<Boolean>,
  @JvmField val `$authRequired`: MutableState<Boolean>
) : Function0<Unit> {
  public override operator fun invoke() {
    // Argument order must match launchActionLambda exactly, since several neighbours share a type.
    launchActionLambda(`$initialTab`, `$unreadCount`, `$unreadSummary`,
        `$status`, `$connectionMsg`, `$onUpdated`, `$state`, `$currentServer`, `$busy`,
        `$authRequired`)
  }
}
