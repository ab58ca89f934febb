/*
 * Shows one app open ad at startup and keeps another cached to show when the activity returns to
 * the foreground, with all the work driven through a main-looper Handler. The startup path runs a
 * consent update, then loadStartupAdIfConsented, then MobileAds initialization, the AppOpenAd
 * load, a final eligibility check and the show. finishStartupTest is its common exit: it clears
 * the shared active flag, drops the timeout and sets the composable's finished state. The
 * foreground path shares one-element arrays (disposed, loading, cached, loadedAt, stoppedAt) among
 * preloadForegroundAd, the lifecycle observer, ForegroundRefreshRunnable and ForegroundDisposable,
 * so callbacks can update the same flags. QaOpenAdGate.showing is set before each show and cleared
 * on dismissal, show failure or a show exception.
 */
package com.normevan

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

private const val TAG = "JBAppOpenTest"
private const val TEST_APP_OPEN_AD_UNIT_ID = "ca-app-pub-3940256099942544/9257395921"

/**
 * Returns false while the startup test is in progress and true once it has ended, whether by
 * consent failure, load failure, ineligibility, dismissal or the 3500 ms timeout.
 */
@Composable
fun AppOpenStartupTest(enabled: Boolean): Boolean {
    val activity = LocalContext.current as? Activity
    // The startup test is switched off in this build, so the effect below never starts it.
    val shouldRun = remember(enabled, activity) {
        false
    }
    // Keyed on shouldRun, so a change creates new state; starting at !shouldRun makes a test that
    // does not run report finished on the first composition instead of waiting for a callback.
    val finished = remember(shouldRun) { mutableStateOf(!shouldRun) }

    DisposableEffect(activity, shouldRun) {
        // The cast yields null when the composition's context is not an Activity instance, and
        // then the effect sets nothing up.
        if (!shouldRun || activity == null) return@DisposableEffect onDispose {}

        val handler = Handler(Looper.getMainLooper())
        // A one-element array lets the timeout, the consent and ad callbacks and onDispose share
        // one mutable flag; once it is false, finishStartupTest and loadStartupAdIfConsented
        // return early.
        val active = booleanArrayOf(true)
        // The timeout clears active itself rather than calling finishStartupTest, so an ad that
        // loads after it fired fails canShowStartupAd and the following finishStartupTest call
        // does nothing.
        val timeout = Runnable {
            active[0] = false
            finished.value = true
            Log.i(TAG, "Startup test window expired; continuing without an ad.")
        }
        // The 3500 ms window covers consent, initialization and loading; onAdLoaded cancels it
        // just before showing, so time spent on screen is not counted.
        handler.postDelayed(timeout, 3500L)

        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        try {
            consentInformation.requestConsentInfoUpdate(
                activity,
                ConsentRequestParameters.Builder().build(),
                {
                    // Both consent callbacks are re-posted to the main Handler, so the shared
                    // flags and the Compose state are updated on the main looper.
                    handler.post {
                        loadStartupAdIfConsented(active, consentInformation, activity, handler, timeout, finished)
                    }
                },
                {
                    handler.post {
                        finishStartupTest(active, handler, timeout, finished, "Consent update failed; skipping startup test.")
                    }
                }
            )
        } catch (throwable: Exception) {
            // A synchronous throw ends the test at once, and finishStartupTest also cancels the
            // pending timeout.
            finishStartupTest(
                active,
                handler,
                timeout,
                finished,
                "Consent request failed: ${throwable.javaClass.simpleName}"
            )
        }

        // Clearing active makes any callback still in flight a no-op, and removing the timeout
        // keeps it from setting finished after the effect has left.
        onDispose {
            active[0] = false
            handler.removeCallbacks(timeout)
        }
    }

    return finished.value
}

/**
 * The active check makes repeated calls harmless: only the first call while the test is running
 * cancels the timeout, sets finished and logs; after the timeout or onDispose has cleared active,
 * it returns at once.
 */
private fun finishStartupTest(
    active: BooleanArray,
    handler: Handler,
    timeout: Runnable,
    finished: MutableState<Boolean>,
    message: String
) {
    if (!active[0]) return
    active[0] = false
    handler.removeCallbacks(timeout)
    finished.value = true
    Log.i(TAG, message)
}

private fun loadStartupAdIfConsented(
    active: BooleanArray,
    consentInformation: ConsentInformation,
    activity: Activity,
    handler: Handler,
    timeout: Runnable,
    finished: MutableState<Boolean>
) {
    // Runs from a Handler post, so the timeout or disposal may already have fired.
    if (!active[0]) return
    if (!consentInformation.canRequestAds()) {
        finishStartupTest(active, handler, timeout, finished, "Ad consent unavailable; skipping startup test.")
        return
    }

    // Initialization completes asynchronously, so active is checked again inside the post before
    // the load starts.
    MobileAds.initialize(activity.applicationContext) {
        handler.post {
            if (!active[0]) return@post
            AppOpenAd.load(
                activity,
                TEST_APP_OPEN_AD_UNIT_ID,
                AdRequest.Builder().build(),
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        finishStartupTest(
                            active,
                            handler,
                            timeout,
                            finished,
                            "Test ad load failed: ${error.code}"
                        )
                    }

                    override fun onAdLoaded(ad: AppOpenAd) {
                        // Eligibility is rechecked when the ad arrives, because the activity may
                        // have paused or finished, or consent may have changed, while the ad was
                        // loading.
                        if (!canShowStartupAd(active, activity) || !consentInformation.canRequestAds() || !QaOpenAdGate.canShow(activity)) {
                            finishStartupTest(active, handler, timeout, finished, "Startup no longer eligible; skipping ad.")
                            return
                        }
                        // Once the timeout is cancelled, finished stays false for as long as the
                        // ad is on screen, until dismissal or a show failure calls
                        // finishStartupTest.
                        handler.removeCallbacks(timeout)
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                QaOpenAdGate.showing = false
                                finishStartupTest(
                                    active,
                                    handler,
                                    timeout,
                                    finished,
                                    "Test app open ad dismissed."
                                )
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                QaOpenAdGate.showing = false
                                finishStartupTest(
                                    active,
                                    handler,
                                    timeout,
                                    finished,
                                    "Test ad show failed: ${adError.code}"
                                )
                            }
                        }
                        // The gate is updated before show(); on an exception only showing is
                        // reset, and markShown is not undone.
                        try {
                            QaOpenAdGate.showing = true
                            QaOpenAdGate.markShown(activity)
                            ad.show(activity)
                        } catch (throwable: Exception) {
                            QaOpenAdGate.showing = false
                            finishStartupTest(
                                active,
                                handler,
                                timeout,
                                finished,
                                "Test ad show exception: ${throwable.javaClass.simpleName}"
                            )
                        }
                    }
                }
            )
        }
    }
}

/**
 * The elvis gives false when the cast or the lifecycle lookup yields null, so a plain Activity
 * never qualifies; the RESUMED requirement rejects a paused or stopped activity.
 */
private fun canShowStartupAd(active: BooleanArray, activity: Activity): Boolean =
    active[0] &&
        !activity.isFinishing &&
        !activity.isDestroyed &&
        (activity as? ComponentActivity)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) ?: false

@Composable
fun ForegroundAppOpenTest(enabled: Boolean) {
    val activity = LocalContext.current as? ComponentActivity
    // rememberUpdatedState returns the same State object across recompositions, so keying the
    // effect on it does not restart the effect when enabled changes, while readers still see the
    // latest value.
    val allowed = rememberUpdatedState(enabled)

    DisposableEffect(activity, allowed) {
        // The foreground test is switched off in this build; nothing is set up.
        onDispose {}
    }
}

/**
 * Starts at most one load at a time into cached[0]. It skips the load when the effect is disposed,
 * a load is pending, consent forbids ads, an ad is showing, or the cached ad is still fresh.
 * loading[0] is cleared on every outcome, including the disposed or no-consent branch after
 * initialization.
 */
internal fun preloadForegroundAd(
    disposed: BooleanArray,
    loading: BooleanArray,
    consent: ConsentInformation,
    cached: Array<AppOpenAd?>,
    loadedAt: LongArray,
    activity: ComponentActivity,
    handler: Handler
) {
    if (disposed[0] || loading[0] || !consent.canRequestAds() || QaOpenAdGate.showing) return
    // A cached ad younger than four hours is still usable.
    if (cached[0] != null && SystemClock.elapsedRealtime() - loadedAt[0] < 14_400_000L) return
    // A stale ad is dropped before the new request, so cached holds null or a fresh ad; for
    // example, an ad loaded at 1,000,000 ms counts as fresh until 15,400,000 ms.
    cached[0] = null
    loading[0] = true
    MobileAds.initialize(activity.applicationContext) {
        handler.post {
            if (!disposed[0] && consent.canRequestAds()) {
                AppOpenAd.load(
                    activity.applicationContext,
                    TEST_APP_OPEN_AD_UNIT_ID,
                    AdRequest.Builder().build(),
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdLoaded(ad: AppOpenAd) {
                            loading[0] = false
                            // An ad arriving after disposal is discarded, so the cache that
                            // ForegroundDisposable cleared stays empty.
                            if (!disposed[0]) {
                                cached[0] = ad
                                loadedAt[0] = SystemClock.elapsedRealtime()
                            }
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            loading[0] = false
                        }
                    }
                )
            } else {
                loading[0] = false
            }
        }
    }
}

/**
 * ON_STOP records when the app left and whether a show is allowed on return; ON_RESUME consumes
 * both, so each stop permits at most one show, and otherwise it starts a preload.
 */
private fun foregroundLifecycleObserver(
    stoppedAt: Array<Long?>,
    eligibleOnReturn: BooleanArray,
    activity: ComponentActivity,
    cached: Array<AppOpenAd?>,
    consent: ConsentInformation,
    loadedAt: LongArray,
    allowed: State<Boolean>,
    disposed: BooleanArray,
    loading: BooleanArray,
    handler: Handler
): LifecycleEventObserver = LifecycleEventObserver { _, event ->
    when (event) {
        Lifecycle.Event.ON_STOP -> {
            stoppedAt[0] = SystemClock.elapsedRealtime()
            // allowed and showing are read at stop time, so an ad still on screen when the
            // activity stopped blocks a show on return; stops caused by a configuration change are
            // excluded.
            eligibleOnReturn[0] = allowed.value && !QaOpenAdGate.showing && !activity.isChangingConfigurations
        }
        Lifecycle.Event.ON_RESUME -> {
            val stopped = stoppedAt[0]
            // A resume with no recorded stop, such as the first one, leaves stopped null and
            // shouldShow false.
            stoppedAt[0] = null
            val ad = cached[0]
            // Show only after at least ten seconds in the background and with an ad under four hours old.
            val shouldShow = stopped != null &&
                SystemClock.elapsedRealtime() - stopped >= 10_000L &&
                eligibleOnReturn[0] &&
                allowed.value &&
                !activity.isFinishing &&
                !activity.isDestroyed &&
                consent.canRequestAds() &&
                QaOpenAdGate.canShow(activity) &&
                SystemClock.elapsedRealtime() - loadedAt[0] < 14_400_000L
            // For example, a stop at 50,000 ms and a resume at 58,000 ms give 8,000 ms, under
            // 10,000, so nothing is shown and a preload runs instead.
            eligibleOnReturn[0] = false
            if (shouldShow && ad != null) {
                // Taking the ad out of the cache before showing means each AppOpenAd is shown at
                // most once and the next preload starts from an empty cache.
                cached[0] = null
                QaOpenAdGate.showing = true
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        QaOpenAdGate.showing = false
                        preloadForegroundAd(disposed, loading, consent, cached, loadedAt, activity, handler)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        QaOpenAdGate.showing = false
                        preloadForegroundAd(disposed, loading, consent, cached, loadedAt, activity, handler)
                    }
                }
                try {
                    QaOpenAdGate.markShown(activity)
                    ad.show(activity)
                } catch (throwable: Exception) {
                    QaOpenAdGate.showing = false
                    preloadForegroundAd(disposed, loading, consent, cached, loadedAt, activity, handler)
                }
            } else {
                preloadForegroundAd(disposed, loading, consent, cached, loadedAt, activity, handler)
            }
        }
        else -> Unit
    }
}
