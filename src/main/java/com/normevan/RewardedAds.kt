/*
 * Runs a rewarded-ad flow for an Activity and reports each step as a text message through the
 * caller's onStatus callback. Both public entry points currently report one fixed status and
 * return before doing any other work. The code after those returns lays out the sequence: a server
 * eligibility check, a consent update (showing the consent form if required), SDK initialisation,
 * loading the ad and fetching a server challenge, then showing the ad with that challenge attached
 * for server-side verification. Work moves between background threads and the UI thread through
 * runOnUiThread, and a process-wide atomic flag keeps a single verification flow running at a
 * time.
 */
package com.normevan

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

object RewardedAds {
    private const val GOOGLE_TEST_REWARDED_UNIT = "ca-app-pub-3940256099942544/5224354917"
    /**
     * Set by compareAndSet when a rewarded flow starts and cleared only inside finish, so every
     * branch that ends the flow must go through finish; a plain onStatus call leaves the flag set.
     */
    private val rewardInFlight = AtomicBoolean(false)

    fun showRewardAd(
        activity: Activity,
        apiBase: String,
        token: String?,
        onStatus: (String) -> Unit
    ) {
        // The return comes before the flag, consent or network are touched, so callers of
        // showRewardAd receive only this status for now.
        onStatus("Rewarded ads are not enabled yet.")
        return
        /* Unreachable: needs a production AdMob ad unit and verified server SSV. */
        if (!rewardInFlight.compareAndSet(false, true)) {
            onStatus("A reward verification is already in progress.")
            return
        }
        val consentInfo = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        // RewardApi.progress runs on a new thread; its result is passed back through
        // runOnUiThread, where all consent and ad calls are made.
        Thread {
            val progress = RewardApi.progress(apiBase, token).getOrNull()
            // Eligible only when the progress call succeeded and enabled is exactly true; a failed
            // call (getOrNull gives null) or a null enabled counts as not eligible.
            val eligible = progress?.enabled == true
            activity.runOnUiThread {
                // The Activity is checked again after the background call, because it may have
                // finished while the request was running.
                if (!eligible || activity.isFinishing || activity.isDestroyed) {
                    finish(onStatus, "Rewarded ads unavailable: server ad-unit verification required.")
                    return@runOnUiThread
                }
                // The success callback shows the consent form only if one is required; the failure
                // callback still continues when consent already on record allows ad requests.
                consentInfo.requestConsentInfoUpdate(activity, params, {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                        if (formError != null && !consentInfo.canRequestAds()) {
                            // A form error ends the flow only when ads still cannot be requested.
                            // For example, a form error while canRequestAds is true still goes on
                            // to load.
                            finish(onStatus, "Consent failed: ${formError.message}"); return@loadAndShowConsentFormIfRequired
                        }
                        loadAfterConsent(consentInfo, onStatus, activity, apiBase, token)
                    }
                }, { error ->
                    if (consentInfo.canRequestAds()) {
                        loadAfterConsent(consentInfo, onStatus, activity, apiBase, token)
                    } else {
                        finish(onStatus, "Consent unavailable: ${error.message}")
                    }
                })
            }
        }.start()
    }

    /** Releases the in-flight flag and reports the final status. */
    private fun finish(onStatus: (String) -> Unit, message: String) {
        rewardInFlight.set(false)
        onStatus(message)
    }

    /**
     * Rechecks consent, initialises the Mobile Ads SDK, then loads the ad. It fetches the
     * verification challenge only after the ad has loaded.
     */
    private fun loadAfterConsent(
        consentInfo: ConsentInformation,
        onStatus: (String) -> Unit,
        activity: Activity,
        apiBase: String,
        token: String?
    ) {
        if (!consentInfo.canRequestAds()) {
            finish(onStatus, "Required ad consent is not available.")
            return
        }
        onStatus("Loading rewarded ad…")
        MobileAds.initialize(activity) {
            // The initialisation callback is moved onto the UI thread before the load, and the
            // Activity is checked first so an ad is not loaded for a closing screen.
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) {
                    finish(onStatus, "Ad cancelled."); return@runOnUiThread
                }
                RewardedAd.load(
                    activity,
                    "ca-app-pub-0000000000000000/0000000000",
                    AdRequest.Builder().build(),
                    object : RewardedAdLoadCallback() {
                        override fun onAdLoaded(ad: RewardedAd) {
                            onStatus("Preparing secure reward verification…")
                            // RewardApi.prepare runs off the UI thread; the nonce and userId it
                            // returns are needed before show is called.
                            Thread {
                                val challenge = RewardApi.prepare(apiBase, token)
                                activity.runOnUiThread {
                                    // On failure, the exception message (or the fallback text when
                                    // it is null) becomes the final status. The check below then
                                    // returns without a second finish, because its inner condition
                                    // requires success.
                                    challenge.exceptionOrNull()?.let {
                                        finish(onStatus, it.message ?: "Reward service is unavailable.")
                                    }
                                    if (!challenge.isSuccess || activity.isFinishing || activity.isDestroyed) {
                                        // Reached with a successful challenge only when the
                                        // Activity is closing; the flow ends as cancelled and the
                                        // flag is cleared.
                                        if (challenge.isSuccess) finish(onStatus, "Ad cancelled."); return@runOnUiThread
                                    }
                                    val c = challenge.getOrThrow()
                                    try {
                                        // The nonce goes in as custom data and userId as the user
                                        // id, so the server-side verification callback carries
                                        // both back to the server.
                                        ad.setServerSideVerificationOptions(
                                            ServerSideVerificationOptions.Builder()
                                                .setCustomData(c.nonce)
                                                .setUserId(c.userId)
                                                .build()
                                        )
                                        // Dismissal and show failure both end the flow through
                                        // finish. After show is called, these are what clear the
                                        // in-flight flag.
                                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                                            override fun onAdDismissedFullScreenContent() {
                                                finish(onStatus, "Ad closed. Refresh to check Google-signed confirmation.")
                                            }

                                            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                                finish(onStatus, "Ad display failed: ${error.message}")
                                            }
                                        }
                                        // The reward callback only reports status and does not
                                        // call finish. Crediting is left to server verification,
                                        // and the flag stays set until dismissal.
                                        ad.show(activity) {
                                            onStatus("Ad completed. Waiting for Google-signed server verification.")
                                        }
                                    } catch (_: Exception) {
                                        // Any exception while setting options, setting the
                                        // callback or calling show ends the flow and clears the
                                        // flag.
                                        finish(onStatus, "Could not display rewarded ad.")
                                    }
                                }
                            }.start()
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            // Builds one diagnostic entry per mediation adapter, using code 0 when
                            // an adapter has no error, e.g. "A: 0; B: 3". The list is empty when
                            // responseInfo is null.
                            val adapters = error.responseInfo?.adapterResponses.orEmpty()
                                .joinToString("; ") { r -> "${r.adapterClassName}: ${r.adError?.code ?: 0}" }
                            Log.w("JBRewardAds", "Ad load ${error.code}/${error.domain}; adapters=$adapters")
                            finish(onStatus, "Ad unavailable (${error.code}): ${error.message}")
                        }
                    }
                )
            }
        }
    }

    /**
     * Returns with a fixed status, like showRewardAd. The code after the return uses neither the
     * in-flight flag nor RewardApi.
     */
    fun showTestAd(activity: Activity, onStatus: (String) -> Unit) {
        onStatus("Rewarded ads require production AdMob and verified server crediting.")
        return
        /* Unreachable: Google rewarded test unit flow, never grants data credit. */
        val consentInfo = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        // Uses the same consent branching as showRewardAd, but with direct onStatus messages in
        // place of finish.
        consentInfo.requestConsentInfoUpdate(activity, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                if (formError != null && !consentInfo.canRequestAds()) {
                    onStatus("Privacy consent could not be completed: ${formError.message}")
                } else {
                    testAdAfterConsent(consentInfo, onStatus, activity)
                }
            }
        }, { error ->
            if (consentInfo.canRequestAds()) {
                testAdAfterConsent(consentInfo, onStatus, activity)
            } else {
                onStatus("Consent check unavailable: ${error.message}")
            }
        })
    }

    /**
     * Loads GOOGLE_TEST_REWARDED_UNIT and attaches no server-side verification options, so none of
     * its status messages come from server crediting.
     */
    private fun testAdAfterConsent(
        consentInfo: ConsentInformation,
        onStatus: (String) -> Unit,
        activity: Activity
    ) {
        if (!consentInfo.canRequestAds()) {
            onStatus("Ads cannot be requested without required privacy consent.")
            return
        }
        onStatus("Loading Google rewarded test ad…")
        MobileAds.initialize(activity) {
            activity.runOnUiThread {
                RewardedAd.load(
                    activity,
                    GOOGLE_TEST_REWARDED_UNIT,
                    AdRequest.Builder().build(),
                    object : RewardedAdLoadCallback() {
                        override fun onAdLoaded(ad: RewardedAd) {
                            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    onStatus("Test ad closed. No data credit was granted.")
                                }

                                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                    onStatus("Test ad could not be displayed: ${error.message}")
                                }
                            }
                            onStatus("Showing test ad (no data credit)…")
                            // The reward callback here only posts a status message; nothing is
                            // sent to a server.
                            ad.show(activity) {
                                onStatus("Test rewarded completed. No bonus credited.")
                            }
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            onStatus("Test ad unavailable: ${error.message}")
                        }
                    }
                )
            }
        }
    }
}
