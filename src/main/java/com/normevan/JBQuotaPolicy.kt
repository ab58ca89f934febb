/*
 * Checks that quota figures are consistent and turns usage into a clamped fraction.
 */
package com.normevan

internal object JBQuotaPolicy {
    fun valid(
        used: Long,
        limit: Long?,
        remaining: Long?,
    ): Boolean =
        when {
            used < 0 -> false
            // No limit means remaining must also be absent.
            limit == null -> remaining == null
            limit <= 0 || remaining == null -> false
            else -> remaining == (limit - used).coerceAtLeast(0)
        }

    /**
     * For example, used 50 of 200 gives 0.25; overuse clamps to 1.
     */
    fun usedFraction(
        used: Long,
        limit: Long,
    ): Float = if (limit <= 0 || used <= 0) 0f else (used.toDouble() / limit.toDouble()).coerceIn(0.0, 1.0).toFloat()
}
