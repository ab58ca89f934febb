/*
 * Polls every 30 seconds on the given Handler and starts a foreground preload while the activity
 * is resumed and allowed is true. It reposts itself even when it skips, and stops only once
 * disposed is set; ForegroundDisposable also removes any pending post.
 */
package com.normevan

import android.os.Handler
import androidx.activity.ComponentActivity
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.ump.ConsentInformation

internal class ForegroundRefreshRunnable(
    private val disposed: BooleanArray,
    private val activity: ComponentActivity,
    private val handler: Handler,
    private val allowed: State<Boolean>,
    private val loading: BooleanArray,
    private val consent: ConsentInformation,
    private val cached: Array<AppOpenAd?>,
    private val loadedAt: LongArray
) : Runnable {
    override fun run() {
        if (disposed[0]) return
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && allowed.value) {
            preloadForegroundAd(disposed, loading, consent, cached, loadedAt, activity, handler)
        }
        handler.postDelayed(this, 30_000L)
    }
}
