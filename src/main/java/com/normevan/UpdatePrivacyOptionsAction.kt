/*
 * Adapts `updatePrivacyOptions` into a no-argument callback, passing the held activity and the
 * `adPrivacyRequired` state on every call.
 */
package com.normevan

import android.app.Activity
import androidx.compose.runtime.MutableState

internal class UpdatePrivacyOptionsAction(
    private val activity: Activity,
    private val adPrivacyRequired: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        updatePrivacyOptions(activity, adPrivacyRequired)
    }
}
