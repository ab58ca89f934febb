/*
 * Validates app package names, then inserts them as one sorted ExcludedApplications line under the
 * config's single [Interface] header. Configs that already set per-app routing keys are rejected,
 * and an empty selection returns the config unchanged.
 */
package com.normevan

object JBSplitPolicy {
    /**
     * Needs at least two dot-separated segments, each starting with a letter.
     */
    private val androidPackage = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    fun validate(packages: Set<String>, ownPackage: String): Set<String> {
        require(packages.size <= 100) { "Select no more than 100 apps." }
        require(packages.none { it == ownPackage || it == "com.normevan" }) { "JB Pocket VPN must stay inside its own tunnel." }
        require(packages.all { it.length <= 255 && androidPackage.matches(it) }) { "Invalid app selection." }
        return packages.toSortedSet()
    }

    fun apply(config: String, packages: Set<String>, ownPackage: String): String {
        val applications = validate(packages, ownPackage)
        require(config.lineSequence().none { line ->
            val key = line.substringBefore('=').trim()
            key.equals("IncludedApplications", true) || key.equals("ExcludedApplications", true)
        }) { "Unexpected per-app routing in server configuration." }
        if (applications.isEmpty()) return config
        // Exactly one header is required; otherwise the line would be inserted zero or several
        // times.
        require(config.lineSequence().count { it.trim().equals("[Interface]", true) } == 1)
        return config.lineSequence().joinToString("\n") { line ->
            if (line.trim().equals("[Interface]", true)) "$line\nExcludedApplications = ${applications.joinToString(", ")}" else line
        }
    }
}
