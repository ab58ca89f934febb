/*
 * A stateless HTTPS client for an account and VPN backend. Every public call opens one
 * HttpURLConnection with redirects turned off, sends either a JSON body or a bearer token, reads
 * the reply, disconnects in a finally block, and returns a Result rather than throwing. Sign-in
 * and sign-up share the private request helper, which posts the credentials and turns a non-2xx
 * reply into an exception carrying the server's detail text. The session check and the tunnel
 * status call map 401 to SessionExpiredException so callers can tell a dead session from a
 * transient failure. Response fields are checked before any data class is built.
 */
package com.normevan

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object AuthClient {
    /**
     * Filled only by usage(). limitBytes and remainingBytes are null when the server sends JSON
     * null for them, not when the keys are absent.
     */
    data class Usage(
        val totalBytes: Long,
        val limitBytes: Long?,
        val remainingBytes: Long?,
        val enforced: Boolean,
        val note: String,
    )
    /**
     * For an inactive account, membership() returns a fixed record of "free", 1, "free" and an
     * empty end date instead of reading the server fields.
     */
    data class Membership(
        val active: Boolean,
        val planCode: String,
        val userLimit: Int,
        val role: String,
        val endsAt: String,
    )
    /**
     * Built by connectionStatus(). handshakeAgeSeconds is null when the age is missing or JSON
     * null, and both byte counters are clamped to at least 0.
     */
    data class ConnectionStatus(
        val registered: Boolean,
        val peerInstalled: Boolean,
        val recentHandshake: Boolean,
        val handshakeAgeSeconds: Long?,
        val receivedBytes: Long,
        val sentBytes: Long,
        val quotaBlocked: Boolean,
    )
    /**
     * Shared base type, so a caller can catch an expired session and a disabled account with one
     * handler.
     */
    open class SessionRejectedException(message: String) : IllegalStateException(message)
    class SessionExpiredException : SessionRejectedException("Saved session expired.")
    class AccountDisabledException : SessionRejectedException("Account is not active.")
    /**
     * This is not a SessionRejectedException. Only provisionPeer throws it, and only for a 409
     * whose detail text matches.
     */
    class DeviceKeyConflict : Exception("Device key already registered")

    /**
     * Chains on request(). Because mapCatching is used, a missing token key (a JSONException from
     * getString) or a blank token (from require) becomes a failed Result. The stored email prefers
     * user.email from the response and falls back to the typed email. For example,
     * {"user":{"email":""}} yields the typed address.
     */
    internal fun login(baseUrl: String, email: String, password: String): Result<AccountSession> =
        request(baseUrl, "/v1/auth/login", email, password).mapCatching {
            val accessToken = it.getString("access_token")
            val refreshToken = it.getString("refresh_token")
            require(accessToken.isNotBlank() && refreshToken.isNotBlank())
            AccountSession(
                email = it.optJSONObject("user")?.optString("email").orEmpty().ifBlank { email },
                access = accessToken,
                refresh = refreshToken,
            )
        }
    /**
     * runCatching around getOrThrow re-wraps request()'s failure into this Result. On success the
     * JSON body is discarded.
     */
    fun register(baseUrl: String, email: String, password: String): Result<Unit> =
        runCatching { request(baseUrl, "/v1/auth/register", email, password).getOrThrow() }

    /**
     * Unlike request(), this trims the email before sending it. For an error reply, a non-JSON
     * body gives "Request failed", and a JSON body with no or blank detail gives the generic
     * message with the status code.
     */
    fun requestPasswordReset(baseUrl: String, email: String): Result<Unit> = runCatching {
        require(baseUrl.startsWith("https://")) { "Configure the API using HTTPS." }
        val url = URL(baseUrl + "/v1/auth/recover")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; requestMethod = "POST"; connectTimeout = 8_000; readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            connection.outputStream.use {
                it.write(JSONObject().put("email", email.trim()).toString().toByteArray())
            }
            val code = connection.responseCode
            // errorStream can be null for some failures, which is why the reads use safe calls and
            // orEmpty().
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw IllegalStateException(runCatching { JSONObject(body).optString("detail") }
                    .getOrDefault("Request failed")
                    .ifBlank { "Password recovery request failed ($code)" })
            }
        } finally { connection.disconnect() }
    }

    /**
     * Sends no request body and never reads the response. Any 2xx status counts as the session
     * being revoked.
     */
    fun logout(baseUrl: String, token: String): Result<Unit> = runCatching {
        require(baseUrl.startsWith("https://")) { "Configure the API using HTTPS." }
        val url = URL(baseUrl + "/v1/auth/logout")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; requestMethod = "POST"; connectTimeout = 8_000; readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            val code = connection.responseCode
            check(code in 200..299) { "Server could not revoke this session ($code)." }
        } finally { connection.disconnect() }
    }

    /**
     * No path is appended, so baseUrl must already be the full profile endpoint. On success it
     * returns the email from the response.
     */
    fun validateSession(baseUrl: String, token: String): Result<String> = runCatching {
        require(baseUrl.startsWith("https://")) { "Configure the API using HTTPS." }
        val url = URL(baseUrl)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; requestMethod = "GET"; connectTimeout = 8_000; readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            val code = connection.responseCode
            if (code == 401) throw SessionExpiredException()
            // A 403 with any other detail, or with an unreadable body, falls through to the check
            // below and fails as a plain IllegalStateException carrying the status code.
            if (code == 403) {
                // An unreadable error body only means the account state is unknown.
                val detail = runCatching {
                    val body = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    JSONObject(body).optString("detail")
                }.getOrNull()
                // This is an exact string comparison, so any change in the server's wording turns
                // this case into the generic failure.
                if (detail == "Account is not active") {
                    throw AccountDisabledException()
                }
            }
            check(code in 200..299) { "Could not verify saved sign-in (HTTP $code)." }
            // Only reached on 2xx. The body must be JSON with a non-blank email, otherwise the
            // Result fails.
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val email = JSONObject(body).optString("email")
            check(email.isNotBlank()) { "Profile response did not include an email." }
            email
        } finally { connection.disconnect() }
    }

    /**
     * The default countryCode of "" fails the first require, so callers must pass "CA" or "IN".
     * The inputs are checked in order: location, HTTPS scheme, a token of at least 20 characters,
     * then a key of 43 or 44 characters. A 32-byte WireGuard key in base64 is 44 characters with
     * padding or 43 without.
     */
    fun provisionPeer(
        baseUrl: String,
        token: String,
        publicKey: String,
        countryCode: String = "",
    ): Result<ProvisionedPeer> =
        runCatching {
            require(countryCode in setOf("CA", "IN")) { "Unsupported VPN location." }
            require(baseUrl.startsWith("https://")) { "Configure the API using HTTPS." }
            require(token.length >= 20) { "A valid signed-in session is required." }
            require(publicKey.length in 43..44) { "The device WireGuard public key is invalid." }
            val url = URL(baseUrl + "/v1/peers")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "POST"
                // The timeouts here are longer than the 8-second ones used by the auth calls.
                connectTimeout = 12_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                connection.outputStream.use { stream ->
                    stream.write(
                        JSONObject()
                            .put("public_key", publicKey)
                            .put("country_code", countryCode)
                            .toString()
                            .toByteArray(),
                    )
                }
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull().orEmpty()
                    // A 409 alone is not enough. The detail must also start with this text,
                    // otherwise the failure is a generic IllegalStateException.
                    if (code == 409 && detail.startsWith("Device key is already registered.")) {
                        throw DeviceKeyConflict()
                    }
                    throw IllegalStateException(
                        detail.ifBlank { "Peer provisioning failed ($code)." },
                    )
                }
                val json = JSONObject(body)
                // A field may come as a JSON array or as a comma-separated string.
                fun list(key: String): List<String> =
                    json.optJSONArray(key)?.let { array ->
                        (0 until array.length()).map { array.getString(it).trim() }
                    } ?: json.optString(key, "")
                        .split(",")
                        .map(String::trim)

                // At least one route must remain after blank entries are removed, or provisioning
                // fails before a peer is built.
                val allowedIps = list("allowed_ips").filter { it.isNotEmpty() }
                require(allowedIps.isNotEmpty()) {
                    "Backend response is missing allowed IP routes."
                }
                // DNS entries are optional, so an empty list is accepted.
                val dns = list("dns").filter { it.isNotEmpty() }
                // The four getString fields throw JSONException when missing, which fails the
                // Result. The keepalive value defaults to 25.
                ProvisionedPeer(
                    peerId = json.getString("peer_id"),
                    assignedIp = json.getString("assigned_ip"),
                    serverPublicKey = json.getString("server_public_key"),
                    endpoint = json.getString("endpoint"),
                    allowedIps = allowedIps,
                    dns = dns,
                    persistentKeepalive = json.optInt("persistent_keepalive", 25),
                )
            } finally {
                connection.disconnect()
            }
        }

    /**
     * The location and key checks are the same as in provisionPeer. The key is URL-encoded because
     * base64 can contain '+', '/' and '=', which would change meaning in a query string. The
     * country code needs no encoding because it is limited to CA or IN.
     */
    fun connectionStatus(
        baseUrl: String,
        token: String,
        publicKey: String,
        timeoutMs: Int = 8_000,
        countryCode: String = "",
    ): Result<ConnectionStatus> = runCatching {
        require(countryCode in setOf("CA", "IN")) { "Unsupported VPN location." }
        require(baseUrl.startsWith("https://")) { "A secure API URL is required." }
        require(token.isNotBlank()) { "Sign in before checking the VPN tunnel." }
        require(publicKey.length in 43..44) { "Device WireGuard key is unavailable." }
        val query = "country_code=$countryCode&public_key=${URLEncoder.encode(publicKey, "UTF-8")}"
        val url = URL(baseUrl + "/v1/connection/location?$query")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            requestMethod = "GET"
            connectTimeout = timeoutMs
            // The read timeout never drops below 3.5 seconds. For example, timeoutMs = 2000 gives
            // a 2000 ms connect timeout and a 3500 ms read timeout.
            readTimeout = timeoutMs.coerceAtLeast(3_500)
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            val code = connection.responseCode
            if (code == 401) throw SessionExpiredException()
            // Only exactly 200 is accepted here, while most other calls accept any 2xx status.
            check(code == 200) { "Server diagnostics unavailable (HTTP $code)" }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            ConnectionStatus(
                registered = json.optBoolean("registered", false),
                peerInstalled = json.optBoolean("peer_installed", false),
                recentHandshake = json.optBoolean("recent_handshake", false),
                handshakeAgeSeconds = json.takeIf {
                    // The age is read only when the key is present and not null. This keeps "no
                    // age reported" (null) distinct from an age of 0.
                    !it.isNull("last_handshake_age_seconds") &&
                        it.has("last_handshake_age_seconds")
                }?.getLong("last_handshake_age_seconds"),
                receivedBytes = json.optLong("received_bytes", 0).coerceAtLeast(0),
                sentBytes = json.optLong("sent_bytes", 0).coerceAtLeast(0),
                quotaBlocked = json.optBoolean("quota_blocked", false),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * requestMethod is never set, so HttpURLConnection uses its default of GET. Any non-200 status
     * fails with a message that does not include the code.
     */
    fun membership(baseUrl: String, token: String): Result<Membership> = runCatching {
        require(baseUrl.startsWith("https://") && token.isNotBlank())
        val url = URL(baseUrl + "/v1/membership")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 10_000; readTimeout = 12_000; useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            check(connection.responseCode == 200) { "Membership unavailable." }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // When the account is inactive, the remaining fields are not read at all.
            if (!json.getBoolean("active")) return@runCatching Membership(false, "free", 1, "free", "")
            val planCode = json.getString("plan_code")
            val userLimit = json.getInt("user_limit")
            val role = json.getString("role")
            val endsAt = json.getString("ends_at")
            // All four fields must fall within the allowed sets. For example, user_limit 0 or 101,
            // or role "admin", fails the Result with IllegalArgumentException.
            require(
                planCode in setOf("monthly", "half_yearly", "yearly") &&
                    userLimit in 1..100 &&
                    role in setOf("owner", "member") &&
                    endsAt.isNotBlank(),
            )
            Membership(
                active = true,
                planCode = planCode,
                userLimit = userLimit,
                role = role,
                endsAt = endsAt,
            )
        } finally { connection.disconnect() }
    }

    /**
     * The response must be 2xx, and all three quota keys must be present. The limit and remaining
     * values may be null.
     */
    fun usage(baseUrl: String, token: String): Result<Usage> = runCatching {
        require(baseUrl.startsWith("https://")) { "A secure API URL is required." }
        val url = URL(baseUrl + "/v1/usage")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw IllegalStateException("Usage API unavailable (HTTP $code)")
            }
            val json = JSONObject(body)
            require(
                json.has("daily_limit_bytes") &&
                    json.has("remaining_bytes") &&
                    json.has("total_bytes"),
            )
            val limit = if (json.isNull("daily_limit_bytes")) null else json.getLong("daily_limit_bytes")
            val remaining = if (json.isNull("remaining_bytes")) null else json.getLong("remaining_bytes")
            val total = json.getLong("total_bytes")
            // The parsed trio must pass JBQuotaPolicy.valid before it is exposed. quota_enforced
            // and note are optional and default to false and "".
            if (!JBQuotaPolicy.valid(total, limit, remaining)) {
                throw IllegalArgumentException("Invalid quota response.")
            }
            Usage(
                totalBytes = total,
                limitBytes = limit,
                remainingBytes = remaining,
                enforced = json.optBoolean("quota_enforced", false),
                note = json.optString("note", ""),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts the email and password exactly as given, without trimming. A 2xx body must parse as a
     * JSON object, or the Result fails. For an error reply, a non-JSON body gives "Request
     * failed", and a missing or blank detail gives "Request failed (code)".
     */
    private fun request(baseUrl: String, path: String, email: String, password: String): Result<JSONObject> = runCatching {
        require(baseUrl.startsWith("https://")) { "Configure the API using HTTPS." }
        val url = URL(baseUrl + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            val payload = JSONObject().put("email", email).put("password", password).toString()
            connection.outputStream.use { it.write(payload.toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw IllegalStateException(
                    runCatching { JSONObject(body).optString("detail") }.getOrDefault("Request failed").ifBlank { "Request failed ($code)" },
                )
            }
            JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }
}
