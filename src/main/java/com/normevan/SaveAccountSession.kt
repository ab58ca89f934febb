/*
 * Saves the session through SessionStore.save and returns a Result that holds any thrown failure
 * instead of propagating it.
 */
package com.normevan

import android.content.Context

internal suspend fun saveAccountSession(context: Context, account: AccountSession) = runCatching { SessionStore.save(context, account) }
