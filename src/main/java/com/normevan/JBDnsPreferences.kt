/*
 * Stores the user's DNS choice in private shared preferences and resolves it into resolver
 * addresses through JBDnsPolicy. Saving validates before writing, and reading resolves the stored
 * choice each time.
 */
package com.normevan

import android.content.Context
import android.content.SharedPreferences

internal object JBDnsPreferences {
    data class Choice(
        val mode: String = JBDnsPolicy.SERVER,
        val custom: String = "",
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("jb_dns_policy_v2", Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to SERVER with an empty custom list.
     */
    fun load(context: Context): Choice {
        val stored = prefs(context)
        return Choice(
            mode = stored.getString("mode", JBDnsPolicy.SERVER) ?: JBDnsPolicy.SERVER,
            custom = stored.getString("custom", "") ?: "",
        )
    }

    fun save(
        context: Context,
        choice: Choice,
    ) {
        // Called only for its checks: an invalid choice throws here, before anything is written.
        JBDnsPolicy.resolve(choice.mode, choice.custom)
        val saved =
            prefs(context)
                .edit()
                .putString("mode", choice.mode)
                .putString("custom", choice.custom)
                .commit()
        // A failed write throws IllegalStateException.
        check(saved) { "Could not save DNS preference." }
    }

    /**
     * A stored mode that no longer resolves throws rather than returning null.
     */
    fun selected(context: Context): List<String>? {
        val choice = load(context)
        return JBDnsPolicy.resolve(choice.mode, choice.custom)
    }
}
