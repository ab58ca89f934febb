/*
 * Gets account sessions from the backend in three ways: a Credential Manager ID token, a one-time
 * code from a browser callback, or the stored refresh token. The three paths end in sessionFrom,
 * which needs non-blank access and refresh tokens and an email. nativeSignIn and finish move their
 * network calls onto Dispatchers.IO, while refreshSession makes its HTTP call on the caller's
 * thread. The credential picker runs in the caller's context because it shows UI for the host
 * Activity.
 */
package com.normevan

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object GoogleAuth {
    /** Credential Manager sign-in; GetCredentialException subclasses reach the caller unchanged. */
    suspend fun nativeSignIn(host: Activity, apiBase: String): AccountSession {
        val clientId = withContext(Dispatchers.IO) {
            // The server client ID comes from the backend; if the answer has no client_id,
            // getString throws a JSONException.
            ApiHttp.json(apiBase.trimEnd('/') + "/v1/auth/google/config").getString("client_id")
        }
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(clientId)
            .build()
        val credential = CredentialManager.create(host)
            .getCredential(host, GetCredentialRequest(listOf(option)))
            .credential
        // Any other credential kind, such as a password credential, throws an
        // IllegalStateException before the token is read.
        check(
            credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
        ) { "Unexpected credential type." }
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        return withContext(Dispatchers.IO) {
            // The email hint is empty here, so the backend's answer must carry user.email or
            // sessionFrom's require fails.
            tokens(apiBase, "/v1/auth/google", JSONObject().put("id_token", idToken))
        }
    }

    /** Exchanges the browser callback's one-time code; the Boolean tells whether the session was saved. */
    suspend fun finish(context: Context, callback: Uri, apiBase: String): Pair<AccountSession, Boolean> =
        withContext(Dispatchers.IO) {
            val code = callback.getQueryParameter("code")
            // A missing or blank code throws an IllegalArgumentException before any request is
            // made.
            require(!code.isNullOrBlank()) { "Google sign-in returned no code." }
            val session = tokens(apiBase, "/v1/auth/google/exchange", JSONObject().put("code", code))
            // An exception from saving becomes false; the session is still returned.
            session to runCatching { SessionStore.save(context, session) }.isSuccess
        }

    fun refreshSession(session: AccountSession): AccountSession {
        val refresh = session.refresh ?: throw AuthClient.SessionExpiredException()
        // The refresh goes to API_BASE_URL, not to an apiBase parameter like the other two paths.
        val (code, body) = ApiHttp.call(
            API_BASE_URL.trimEnd('/') + "/v1/auth/refresh",
            "POST",
            body = JSONObject().put("refresh_token", refresh),
        )
        if (code == 401) throw AuthClient.SessionExpiredException()
        // Only a 403 with exactly this detail text counts as a disabled account; any other 403
        // falls through to the check below.
        if (code == 403 && ApiHttp.detail(body) == "Account is not active") throw AuthClient.AccountDisabledException()
        // For example, a 500 with a blank detail throws "Session refresh failed (500).".
        check(code in 200..299) { ApiHttp.detail(body).ifBlank { "Session refresh failed ($code)." } }
        // The old session email is passed in, so a refresh answer without a user object keeps the
        // known email.
        return sessionFrom(JSONObject(body), session.email)
    }

    private fun tokens(apiBase: String, path: String, body: JSONObject): AccountSession =
        sessionFrom(ApiHttp.json(apiBase.trimEnd('/') + path, "POST", body = body), "")

    private fun sessionFrom(json: JSONObject, knownEmail: String): AccountSession {
        val access = json.getString("access_token")
        val refresh = json.getString("refresh_token")
        // optString returns "" for a missing key, so both a missing user and a blank email fall
        // back to knownEmail.
        val email = json.optJSONObject("user")?.optString("email").orEmpty().ifBlank { knownEmail }
        require(access.isNotBlank() && refresh.isNotBlank() && email.isNotBlank())
        return AccountSession(email = email, access = access, refresh = refresh)
    }
}
