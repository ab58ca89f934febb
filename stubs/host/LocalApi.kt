// Stands in for the app's HTTPS API (vpn-api.provider.example) and the outside hosts it calls (speed.cloudflare.com,
// www.cloudflare.com, ipinfo.io, ipwho.is, downloads.example): one local HTTPS server on port 443 of the address stubs/hosts gives, state in memory.
package host

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object LocalApi {
    const val API_HOST = "vpn-api.provider.example"
    const val ENDPOINT = "$API_HOST:51820"

    class Request(val host: String, val method: String, val path: String, val query: Map<String, String>, val body: JSONObject?, val token: String?) {
        override fun toString() = "$method $host$path $query ${body ?: ""}"
    }
    class Pool(val code: String, val country: String, val city: String, val subnet: String)
    class Plan(val code: String, val amountPaise: Int, val userLimit: Int)

    private class Account(val email: String, val hash: String?, var active: Boolean = true)
    private class Token(val email: String, val access: String, val refresh: String, var expires: Long)
    private class Peer(val id: String, val key: String, val owner: String, val country: String, val ip: String)
    private class Order(val ref: String, val owner: String, val plan: Plan, var status: String = "created", var message: String? = null)
    private class Link(val clientKey: String, val serverKey: String, val endpoint: String, val since: Long)
    private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val location: String? = null)
    private class Fail(val code: Int, val detail: String) : Exception(detail)

    /** Every request served, oldest first. */
    val requests = CopyOnWriteArrayList<Request>()
    /** Emails that asked for a password reset, in order. */
    val resetRequests = CopyOnWriteArrayList<String>()
    var googleClientId = "local-web-client.apps.googleusercontent.com"
    var rewardsEnabled = false
    var accessTtlMs = 60 * 60_000L
    var upiPayee: String? = null
    val pools = listOf(Pool("CA", "Canada", "Toronto", "10.9.0"), Pool("IN", "India", "Mumbai", "10.8.0"))
    val plans = listOf(Plan("monthly", 9_900, 1), Plan("half_yearly", 49_900, 3), Plan("yearly", 89_900, 5))

    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Token>()
    private val googleCodes = HashMap<String, String>()
    private val peers = HashMap<String, Peer>()
    private val serverKeys = HashMap<String, KeyPair>()
    private val traffic = HashMap<String, LongArray>() // device key -> [bytes served to it, bytes received from it]
    private val orders = ArrayList<Order>()
    private var day = LocalDate.now(ZoneOffset.UTC)
    private var link: Link? = null
    private var server: HttpServer? = null
    private val random = SecureRandom()
    private val email = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private const val RUNNING = "host.LocalApi.server"

    @Synchronized
    fun start() {
        val props = System.getProperties()
        if (server != null && props[RUNNING] === server) return
        // A copy of this object from another Robolectric sandbox may hold the port: this copy takes over.
        (props.remove(RUNNING) as? HttpServer)?.stop(0)
        val pass = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("host.tls.dir", "target/tls"), "server.p12").inputStream().use { load(it, pass) }
        }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, pass) }
        val ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()).apply { init(kmf.keyManagers, null, null) }
        val s = try { HttpsServer.create(InetSocketAddress(InetAddress.getByName("vpn-api.provider.example"), 443), 0) } catch (e: BindException) { return }
        s.httpsConfigurator = HttpsConfigurator(ctx)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "LocalApi").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start()
        server = s; props[RUNNING] = s
    }

    @Synchronized
    fun reset() {
        listOf(accounts, tokens, googleCodes, peers, serverKeys, traffic).forEach { it.clear() }
        orders.clear(); requests.clear(); resetRequests.clear(); link = null
    }

    @Synchronized
    fun disable(email: String) { accounts[email.trim().lowercase()]?.active = false }

    @Synchronized
    fun expireTokens() { val now = System.currentTimeMillis(); tokens.values.forEach { it.expires = now - 1 } }

    // Device side (GoBackend): which device key has its tunnel up, to which server key and endpoint.
    @Synchronized
    fun tunnelUp(clientKey: String, serverKey: String, endpoint: String) { link = Link(clientKey, serverKey, endpoint, System.currentTimeMillis()) }

    @Synchronized
    fun tunnelDown() { link = null }

    /** [bytes served to the device key, bytes received from it] today. */
    @Synchronized
    fun traffic(clientKey: String): LongArray { rollDay(); return traffic[clientKey]?.copyOf() ?: LongArray(2) }

    /** Time of the latest handshake of this device key with its server, 0 when there is none. */
    @Synchronized
    fun handshakeAt(clientKey: String): Long {
        val l = link ?: return 0
        val peer = peers[clientKey] ?: return 0
        if (l.clientKey != clientKey || l.endpoint != ENDPOINT || serverKeys[peer.country]?.publicKey?.toBase64() != l.serverKey) return 0
        return l.since + (System.currentTimeMillis() - l.since) / 120_000 * 120_000 // WireGuard rekeys every 2 minutes
    }

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestBody.readBytes()
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            val request = Request(
                ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase(), ex.requestMethod,
                ex.requestURI.path, query, runCatching { JSONObject(String(raw)) }.getOrNull(),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
            )
            requests += request
            val reply = try {
                synchronized(this) { route(request, ex.remoteAddress.address.hostAddress) }
            } catch (f: Fail) {
                json(obj("detail" to f.detail), f.code)
            } catch (e: Exception) {
                json(obj("detail" to e.toString()), 500)
            }
            ex.responseHeaders.set("Content-Type", reply.type)
            reply.location?.let { ex.responseHeaders.set("Location", it) }
            ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
            val sent = reply.body.size + 17L + size(ex.responseHeaders)
            val received = raw.size + ex.requestURI.toString().length + 16L + size(ex.requestHeaders)
            synchronized(this) {
                // While a tunnel is up, all traffic flows through it, provided its handshake works.
                link?.clientKey?.takeIf { handshakeAt(it) > 0 }?.let { key ->
                    rollDay()
                    traffic.getOrPut(key) { LongArray(2) }.apply { this[0] += sent; this[1] += received }
                }
            }
        } finally {
            ex.close()
        }
    }

    /**
     * The ipinfo.io and ipwho.is replies here hold only a few fields, with country and city read
     * from the host.ip.country and host.ip.city properties and a fixed network name, whereas the
     * real services look up the caller's address and also return region, coordinates, time zone
     * and similar fields.
     */
    private fun route(r: Request, ip: String): Reply = when (r.host) {
        API_HOST -> api(r)
        "speed.cloudflare.com" -> if (r.path == "/__down") download(r) else missing()
        "www.cloudflare.com" -> if (r.path == "/cdn-cgi/trace") Reply(200, trace(ip).toByteArray(), "text/plain") else missing()
        "ipinfo.io" -> if (r.path == "/json") json(obj("ip" to ip, "country" to ipCountry(), "city" to ipCity(), "org" to "AS0 Local network")) else missing()
        "ipwho.is" -> if (r.path == "/") json(obj("success" to true, "ip" to ip, "country" to Locale("", ipCountry()).getDisplayCountry(Locale.ENGLISH),
            "country_code" to ipCountry(), "city" to ipCity(), "connection" to obj("isp" to "Local network"))) else missing()
        "downloads.example" -> if (r.path == "/update.json") update() else missing()
        else -> missing()
    }

    private fun api(r: Request): Reply {
        if (r.method == "GET" && r.path.startsWith("/v1/payments/upi/orders/")) return json(orderJson(order(user(r), r.path.substringAfterLast('/'))))
        return when ("${r.method} ${r.path}") {
            "GET /health" -> json(obj("ok" to true))
            "GET /" -> json(obj("email" to user(r).email))
            "POST /v1/auth/register" -> register(r)
            "POST /v1/auth/login" -> {
                val account = accounts[r.str("email").trim().lowercase()]
                if (account?.hash == null || !verify(account.hash, r.str("password"))) fail(401, "Incorrect email or password.")
                session(account)
            }
            "POST /v1/auth/recover" -> { resetRequests += r.str("email").trim(); json(obj("ok" to true), 202) }
            "POST /v1/auth/logout" -> { tokens.remove(r.token.orEmpty()) ?: fail(401, "Not authenticated."); Reply(204) }
            "POST /v1/auth/refresh" -> {
                val old = tokens.values.find { it.refresh == r.str("refresh_token") } ?: fail(401, "Invalid refresh token.")
                tokens.remove(old.access)
                session(accounts.getValue(old.email))
            }
            "GET /v1/auth/google/config" -> json(obj("client_id" to googleClientId))
            "POST /v1/auth/google" -> googleSignIn(r.str("id_token"))
            "GET /v1/auth/google/start" -> {
                val address = r.query["email"].orEmpty().trim().lowercase()
                if (!email.matches(address)) fail(400, "A valid email is required.")
                val code = newToken().also { googleCodes[it] = address }
                Reply(302, location = "com.normevan://auth/callback?code=$code")
            }
            "POST /v1/auth/google/exchange" -> {
                val address = googleCodes.remove(r.str("code")) ?: fail(401, "Unknown or used sign-in code.")
                session(accounts.getOrPut(address) { Account(address, null) })
            }
            "POST /v1/peers" -> provision(user(r), r.str("public_key"), r.str("country_code"))
            "GET /v1/connection/location" -> location(user(r), r.query["public_key"].orEmpty(), r.query["country_code"].orEmpty())
            "GET /v1/usage" -> {
                val used = used(user(r)); val limit = limit()
                json(obj("total_bytes" to used, "daily_limit_bytes" to limit, "remaining_bytes" to maxOf(limit - used, 0),
                    "quota_enforced" to true, "note" to "Free daily allowance, renewed at 00:00 UTC."))
            }
            "GET /v1/membership" -> { user(r); json(obj("active" to false)) }
            "GET /v1/servers" -> json(obj("servers" to JSONArray(pools.map { p ->
                obj("name" to "${p.country} · ${p.city}", "region" to p.city, "country" to p.country, "country_code" to p.code,
                    "status" to "online", "connectable" to (freeIp(p) != null))
            })))
            "GET /v1/payments/upi/catalog" -> {
                val account = user(r)
                json(obj("payee" to upiPayee, "plans" to JSONArray(plans.map { obj("code" to it.code, "amount_paise" to it.amountPaise, "user_limit" to it.userLimit) }),
                    "pilot_monthly_only" to false, "offer_eligible" to orders.none { it.owner == account.email }))
            }
            "POST /v1/payments/upi/create" -> {
                val account = user(r)
                val plan = plans.find { it.code == r.str("plan_code") } ?: fail(400, "Unknown plan.")
                if (r.body?.optInt("expected_amount_paise") != plan.amountPaise) fail(409, "The plan price has changed.")
                json(orderJson(Order("UPI" + newToken().filter(Char::isLetterOrDigit).take(10).uppercase(), account.email, plan).also { orders += it }))
            }
            "GET /v1/payments/upi/orders" -> { val account = user(r); json(obj("orders" to JSONArray(orders.filter { it.owner == account.email }.map(::orderJson)))) }
            "POST /v1/payments/upi/claim" -> {
                val order = order(user(r), r.str("order_ref"))
                val utr = r.str("claimed_utr").trim()
                if (utr.isEmpty()) fail(400, "Enter the UPI transaction reference.")
                if (order.status !in setOf("created", "pending")) fail(409, "This order can no longer be claimed.")
                order.status = "pending"; order.message = "Reference $utr received; awaiting bank verification."
                json(obj("status" to "pending_bank_verification", "activated" to false))
            }
            "GET /v1/rewards/progress" -> json(obj("enabled" to rewardsEnabled, "unlocked" to false, "repeatable" to false, "bonus_bytes" to 0L))
            "POST /v1/rewards/prepare" -> {
                val account = user(r)
                if (!rewardsEnabled) fail(403, "Rewarded ads are not enabled.")
                json(obj("nonce" to newToken(), "user_id" to account.email))
            }
            else -> missing()
        }
    }

    private fun register(r: Request): Reply {
        val address = r.str("email").trim().lowercase(); val password = r.str("password")
        if (!email.matches(address)) fail(400, "Enter a valid email address.")
        if (password.length < 8) fail(400, "Password must be at least 8 characters.")
        if (address in accounts) fail(409, "An account with this email already exists.")
        val salt = ByteArray(16).also(random::nextBytes)
        accounts[address] = Account(address, hex(salt) + ":" + hex(sha256(salt + password.toByteArray())))
        return json(obj("ok" to true), 201)
    }

    private fun googleSignIn(idToken: String): Reply {
        val claims = runCatching {
            val parts = idToken.split('.'); require(parts.size == 3)
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        }.getOrNull()
        val address = claims?.optString("email").orEmpty().trim().lowercase()
        if (claims == null || claims.optString("aud") != googleClientId || !email.matches(address)) fail(401, "Invalid Google ID token.")
        return session(accounts.getOrPut(address) { Account(address, null) })
    }

    private fun provision(account: Account, key: String, country: String): Reply {
        val pool = pools.find { it.code == country } ?: fail(400, "Unsupported VPN location.")
        if (runCatching { Key.fromBase64(key) }.isFailure) fail(400, "Invalid WireGuard public key.")
        val old = peers[key]
        if (old != null && old.owner != account.email) fail(409, "Device key is already registered.")
        val peer = old?.takeIf { it.country == country } ?: Peer(old?.id ?: "peer_" + newToken().take(12), key, account.email, country,
            freeIp(pool) ?: fail(503, "No free addresses on this server.")).also { peers[key] = it }
        return json(obj("peer_id" to peer.id, "assigned_ip" to "${peer.ip}/32", "server_public_key" to serverKeys.getOrPut(country) { KeyPair() }.publicKey.toBase64(),
            "endpoint" to ENDPOINT, "allowed_ips" to JSONArray(listOf("0.0.0.0/0")), "dns" to JSONArray(listOf("${pool.subnet}.1")), "persistent_keepalive" to 25))
    }

    private fun location(account: Account, key: String, country: String): Reply {
        if (pools.none { it.code == country }) fail(400, "Unsupported VPN location.")
        val registered = peers[key]?.let { it.owner == account.email && it.country == country } == true
        val handshake = if (registered) handshakeAt(key) else 0L
        val age = if (handshake > 0) (System.currentTimeMillis() - handshake) / 1000 else null
        val counts = if (registered) traffic(key) else LongArray(2)
        return json(obj("registered" to registered, "peer_installed" to registered, "recent_handshake" to (age != null && age < 180),
            "last_handshake_age_seconds" to age, "received_bytes" to counts[1], "sent_bytes" to counts[0], "quota_blocked" to (used(account) >= limit())))
    }

    private fun user(r: Request): Account {
        val token = tokens[r.token.orEmpty()] ?: fail(401, "Not authenticated.")
        if (token.expires <= System.currentTimeMillis()) fail(401, "Session expired.")
        return accounts.getValue(token.email).also { if (!it.active) fail(403, "Account is not active") }
    }

    private fun session(account: Account): Reply {
        if (!account.active) fail(403, "Account is not active")
        val expires = System.currentTimeMillis() + accessTtlMs
        // JWT-shaped (the app reads "exp" from it); the server only ever looks it up, it never trusts its content.
        val access = listOf(obj("alg" to "HS256", "typ" to "JWT"), obj("sub" to account.email, "exp" to expires / 1000, "jti" to newToken()))
            .joinToString(".") { b64(it.toString().toByteArray()) } + "." + newToken()
        val token = Token(account.email, access, newToken(), expires).also { tokens[it.access] = it }
        return json(obj("access_token" to token.access, "refresh_token" to token.refresh, "token_type" to "bearer", "user" to obj("email" to account.email)))
    }

    private fun order(account: Account, ref: String) = orders.find { it.ref == ref && it.owner == account.email } ?: fail(404, "Order not found.")
    private fun orderJson(o: Order) = obj("order_ref" to o.ref, "plan_code" to o.plan.code, "amount_paise" to o.plan.amountPaise,
        "status" to o.status, "activated" to false, "message" to o.message)

    private fun download(r: Request): Reply {
        val n = r.query["bytes"]?.toIntOrNull()?.takeIf { it in 0..50_000_000 } ?: fail(400, "bytes must be 0..50000000")
        return Reply(200, ByteArray(n).also(random::nextBytes), "application/octet-stream")
    }

    /**
     * Cloudflare's real trace also has lines such as colo, uag and sni, and it fills loc, http and
     * tls from the actual request and its address. Here fl, http and tls are fixed, and loc comes
     * from host.ip.country.
     */
    private fun trace(ip: String) = "fl=0\nh=www.cloudflare.com\nip=$ip\nts=${"%.3f".format(Locale.ROOT, System.currentTimeMillis() / 1000.0)}\n" +
        "visit_scheme=https\nhttp=http/1.1\nloc=${ipCountry()}\ntls=TLSv1.3\nwarp=off\n"

    private fun update(): Reply {
        val setting = System.getProperty("host.update", "43:2.0.8")
        val entry = obj("application_id" to "com.normevan", "published" to (setting != "none"))
        if (setting != "none") entry.put("version_code", setting.substringBefore(':').toInt()).put("version_name", setting.substringAfter(':'))
        return json(entry)
    }

    private fun freeIp(pool: Pool): String? {
        val taken = peers.values.filter { it.country == pool.code }.map { it.ip }.toSet()
        return (2..254).map { "${pool.subnet}.$it" }.firstOrNull { it !in taken }
    }

    private fun used(account: Account): Long = peers.values.filter { it.owner == account.email }.sumOf { traffic(it.key).sum() }

    private fun rollDay() {
        val today = LocalDate.now(ZoneOffset.UTC)
        if (today != day) { traffic.clear(); day = today }
    }

    private fun limit() = System.getProperty("host.quota.bytes", "1073741824").toLong()
    private fun ipCountry() = System.getProperty("host.ip.country", "IN")
    private fun ipCity() = System.getProperty("host.ip.city", "Mumbai")
    private fun missing(): Nothing = fail(404, "Not found.")
    private fun fail(code: Int, detail: String): Nothing = throw Fail(code, detail)
    private fun Request.str(name: String) = body?.optString(name).orEmpty()
    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun size(h: Headers) = h.entries.sumOf { (k, v) -> v.sumOf { k.length + it.length + 4L } }
    private fun newToken() = b64(ByteArray(32).also(random::nextBytes))
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun verify(stored: String, password: String) =
        MessageDigest.isEqual(stored.substringAfter(':').toByteArray(), hex(sha256(unhex(stored.substringBefore(':')) + password.toByteArray())).toByteArray())
    private fun unhex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private fun json(o: JSONObject, code: Int = 200) = Reply(code, o.toString().toByteArray())
    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
}
