/*
 * Turns network availability and loss notifications into one delayed run of the given update on
 * the handler.
 */
package com.normevan

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler

class NetworkChangeCallback(
    private val handler: Handler,
    private val update: Runnable,
) : ConnectivityManager.NetworkCallback() {
    // Debounces bursts of network events into a single delayed update.
    private fun changed() {
        // Cancelling the pending run first restarts the 600 ms wait, so a burst of events fires
        // update only once, 600 ms after the last event.
        handler.removeCallbacks(update)
        handler.postDelayed(update, 600)
    }

    override fun onAvailable(network: Network) = changed()
    override fun onLost(network: Network) = changed()
}
