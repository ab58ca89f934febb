/*
 * Undoes the foreground ad setup when the effect leaves the composition: disposed is set first so
 * pending load and refresh callbacks stop, then the refresh loop and the lifecycle observer are
 * removed and the cached ad is dropped.
 */
package com.normevan

import android.os.Handler
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.ads.appopen.AppOpenAd

internal class ForegroundDisposable(
    private val disposed: BooleanArray,
    private val handler: Handler,
    private val refresh: ForegroundRefreshRunnable,
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
    private val cached: Array<AppOpenAd?>
) : DisposableEffectResult {
    override fun dispose() {
        disposed[0] = true
        handler.removeCallbacks(refresh)
        activity.lifecycle.removeObserver(observer)
        cached[0] = null
    }
}
