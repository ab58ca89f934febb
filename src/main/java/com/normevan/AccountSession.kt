/*
 * Holds an account's email and tokens, and judges from the access token's payload whether it is
 * about to expire.
 */
package com.normevan

import android.util.Base64
import org.json.JSONObject

internal data class AccountSession(val email: String, val access: String, val refresh: String?) {
    /**
     * True when the payload's exp falls within 180 seconds of now; any decode, parse or
     * missing-field failure also yields true.
     */
    fun expiresSoon(): Boolean = runCatching {
        val payload = String(Base64.decode(access.split(*charArrayOf())[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        JSONObject(payload).getLong("exp") <= (System.currentTimeMillis() / 1000) + 180
    }.getOrDefault(true)
    override fun toString(): String = "AccountSession(redacted)"
}
