/*
 * Loads reward progress for the given account token through RewardApi.
 */
package com.normevan

internal suspend fun rewardsProgressResult(apiBase:String,storedAccountToken:String)=
    RewardApi.progress(apiBase,storedAccountToken)
