/*
 * Throttles showings by storing the last show time in private shared preferences; canShow reads
 * it, and callers set showing and call markShown.
 */
package com.normevan

import android.content.Context

internal object QaOpenAdGate {
    private const val GAP_MS = 180_000L

    fun canShow(context: Context): Boolean {
        val lastShown = context.getSharedPreferences("jb_qa_open_ads", Context.MODE_PRIVATE)
            .getLong("last_shown", 0L)
        val elapsed = System.currentTimeMillis() - lastShown
        // A stored 0 means never shown, so the first check passes; shown at 1,000,000 ms, it
        // passes again from 1,180,000 ms.
        return !showing && (lastShown == 0L || elapsed >= GAP_MS)
    }

    /**
     * While true, canShow returns false whatever the elapsed time.
     */
    var showing = false

    fun markShown(context: Context) {
        context.getSharedPreferences("jb_qa_open_ads", Context.MODE_PRIVATE)
            .edit()
            .putLong("last_shown", System.currentTimeMillis())
            .apply()
    }
}
