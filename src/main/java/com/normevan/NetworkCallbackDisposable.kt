/*
 * Compose effect cleanup for a network-callback watcher: it sets the shared disposed flag,
 * unregisters the callback when registered is true, and removes any pending update from the
 * handler.
 */
package com.normevan

import android.net.ConnectivityManager
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref

class NetworkCallbackDisposable(
    private val disposed: Ref.BooleanRef,
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val handler: Handler,
    private val update: Runnable,
    private val cm: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        // runCatching lets removeCallbacks still run if unregistering throws.
        if (registered) runCatching { cm.unregisterNetworkCallback(callback) }
        handler.removeCallbacks(update)
    }
}
