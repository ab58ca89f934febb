/*
 * Gates a recovery: every flag must pass, account must equal owner ignoring case, location must
 * equal country exactly, and epoch must differ from networkEpoch.
 */
package com.normevan

data class JBRecoveryTicket(val owner: String, val country: String, val networkEpoch: Int) {
    fun permits(enabled: Boolean, foreground: Boolean, account: String?, location: String, epoch: Int, authorized: Boolean, quotaBlocked: Boolean): Boolean =
        enabled && foreground && authorized && !quotaBlocked && account != null &&
            account.equals(owner, ignoreCase = true) && location == country && epoch != networkEpoch
}
