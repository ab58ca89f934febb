package com.normevan

import org.json.JSONObject

object RewardApi {
    data class Progress(val enabled: Boolean, val unlocked: Boolean, val repeatable: Boolean, val bonusBytes: Long)
    data class Challenge(val nonce: String, val userId: String)

    /** Works signed out too; the Bearer header is sent only when a token is given. */
    fun progress(apiBase: String, token: String?): Result<Progress> = runCatching {
        val json = ApiHttp.json(apiBase.trimEnd('/') + "/v1/rewards/progress", token = token?.takeIf { it.isNotBlank() })
        Progress(
            enabled = json.optBoolean("enabled", false),
            unlocked = json.optBoolean("unlocked", false),
            repeatable = json.optBoolean("repeatable", false),
            bonusBytes = json.optLong("bonus_bytes", 0),
        )
    }

    /** Asks the server for a one-time challenge to bind a rewarded ad view to this account. */
    fun prepare(apiBase: String, token: String?): Result<Challenge> = runCatching {
        require(!token.isNullOrBlank()) { "Sign in to earn rewards." }
        val json = ApiHttp.json(apiBase.trimEnd('/') + "/v1/rewards/prepare", "POST", token, JSONObject())
        Challenge(nonce = json.getString("nonce"), userId = json.getString("user_id"))
    }
}
