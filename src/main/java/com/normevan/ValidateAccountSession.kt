package com.normevan

import android.content.Context

// Renews the session when it is about to expire or the server reports it expired; otherwise
// confirms the server still knows it under the same e-mail.
internal suspend fun validateAccountSession(context: Context, old: AccountSession): AccountSession? {
    // Without a refresh token, an expiring session is still validated rather than renewed.
    return if (old.refresh != null && old.expiresSoon()) SessionStore.renew(context, old)
    else {
        val email = AuthClient.validateSession(API_BASE_URL, old.access).getOrElse { error ->
            if (error is AuthClient.SessionExpiredException && old.refresh != null) return SessionStore.renew(context, old)
            // Other failures, and expiry with no refresh token, reach the caller.
            throw error
        }
        // Case-insensitive match. A different account throws IllegalStateException.
        check(email.equals(old.email, true)) { "Check failed." }
        old
    }
}
