/*
 * Hands the auth callback URI and the app's API base URL to GoogleAuth.finish.
 */
package com.normevan

import android.content.Context
import android.net.Uri

internal suspend fun finishGoogleAuth(context: Context, callback: Uri) = GoogleAuth.finish(context, callback, API_BASE_URL)
