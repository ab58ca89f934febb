/*
 * Stores the set of apps excluded from the tunnel in private preferences and checks it against the
 * launchable third-party apps. Both save and validated pass the set through JBSplitPolicy.validate
 * first. They then require every remaining package to appear in eligible, so a removed or newly
 * ineligible app raises an exception instead of being silently kept.
 */
package com.normevan

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

object JBSplitPreferences {
    data class App(val name: String, val packageName: String)

    private fun prefs(context: Context) = context.getSharedPreferences("jb_split_v2", Context.MODE_PRIVATE)

    /**
     * Returns a copy of the stored set, or an empty set when nothing is saved.
     */
    fun selected(context: Context): Set<String> = prefs(context).getStringSet("excluded", emptySet())?.toSet().orEmpty()

    fun eligible(context: Context): List<App> {
        val pm = context.packageManager
        val launchers = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        /**
         * Keeps launcher apps that are not this app, do not share its uid, are not system or
         * updated system apps, resolve to package info and declare no sharedUserId.
         */
        return launchers.mapNotNull { resolved ->
            val app = resolved.activityInfo.applicationInfo
            if (app.packageName == context.packageName || app.packageName == "com.normevan") return@mapNotNull null
            if (app.uid == context.applicationInfo.uid) return@mapNotNull null
            if (app.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) return@mapNotNull null
            // A package the manager cannot resolve is dropped instead of failing the whole list.
            val packageInfo = runCatching { pm.getPackageInfo(app.packageName, 0) }.getOrNull() ?: return@mapNotNull null
            if (packageInfo.sharedUserId != null) return@mapNotNull null
            App(app.loadLabel(pm).toString(), app.packageName)
        }
            .distinctBy { it.packageName }
            .sortedBy { it.name.lowercase() }
    }

    fun validated(context: Context): Set<String> {
        val selected = JBSplitPolicy.validate(selected(context), context.packageName)
        // An empty selection skips the package query.
        if (selected.isEmpty()) return selected
        // A saved package can pass policy validation but no longer be among the eligible apps.
        val eligiblePackages = eligible(context).mapTo(linkedSetOf()) { it.packageName }
        require(eligiblePackages.containsAll(selected)) {
            "Split tunneling selection changed. Review selected apps in Advanced settings."
        }
        return selected
    }

    fun save(context: Context, selection: Set<String>) {
        val selected = JBSplitPolicy.validate(selection, context.packageName)
        if (selected.isNotEmpty()) {
            val eligiblePackages = eligible(context).mapTo(linkedSetOf()) { it.packageName }
            require(eligiblePackages.containsAll(selected)) { "Selected app is no longer available." }
        }
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs(context).edit().putStringSet("excluded", selected).commit()) { "Could not save split tunneling." }
    }
}
