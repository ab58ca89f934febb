/*
 * Delegates clearing to SessionStore.clearIfCurrent, passing along the session the caller holds.
 */
package com.normevan

import android.content.Context

internal suspend fun clearSessionIfCurrent(context: Context, old: AccountSession) = SessionStore.clearIfCurrent(context, old)
