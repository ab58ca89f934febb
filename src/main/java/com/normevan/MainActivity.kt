/*
 * Hosts the Compose UI and passes the intent's data URI to JBStartup as a callback. The URI can
 * arrive at launch or through onNewIntent while the activity is running.
 */
package com.normevan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    private var googleCallback by mutableStateOf<Uri?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the activity's intent current, so later reads and the clearing step act on the
        // newest one.
        setIntent(intent)
        googleCallback = intent.data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        googleCallback = intent?.data
        // A launch counts as fresh only when there is no saved state and no data URI, so
        // recreation or a callback return is not treated as one.
        val freshLaunch = savedInstanceState == null && intent?.data == null
        setContent {
            val callback = googleCallback
            JBStartup(callback, freshLaunch) {
                // Clearing the callback, and the intent's copy, after it is handled stops recomposition
                // and a recreated activity from replaying it.
                googleCallback = null
                intent?.data = null
            }
        }
    }
}
