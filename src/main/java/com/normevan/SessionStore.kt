/*
 * Persists one account session plus per-owner VPN private keys and a single VPN config in a
 * private SharedPreferences file, encrypting every stored value with AES-GCM under a key in the
 * Android Keystore. Values are saved as Base64 of the IV followed by the ciphertext. The session
 * methods are synchronized on this object and build on load and clear, so renew, clearIfCurrent
 * and takeAndClear read and change the stored session in one locked step. VPN private keys go in a
 * slot named from a hash of the normalized owner, while the config sits in one slot tagged with
 * its owner.
 */
package com.normevan

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object SessionStore {
    private const val PREFS = "jb_secure_session"
    private const val EMAIL = "email"
    private const val TOKEN = "token"
    private const val REFRESH = "refresh_token"
    private const val VPN_PRIVATE_KEY = "vpn_private_key"
    private const val VPN_CONFIG_OWNER = "vpn_config_owner"
    private const val VPN_CONFIG = "vpn_config"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "jb_pocket_vpn_session_v1"

    /**
     * Reuses the keystore AES key under KEY_ALIAS or creates a GCM, no-padding key; because
     * randomized encryption is required, the keystore picks the IV, so encrypt must not supply
     * one.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The IV is prepended so decrypt can split it off; decrypt expects it to be the first 12
        // bytes.
        return Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val data = Base64.decode(value, Base64.NO_WRAP)
        // Data of 12 bytes or fewer cannot hold an IV plus ciphertext; the
        // IllegalArgumentException this throws is turned into null by load.
        require(data.size > 12) { "Invalid encrypted session" }
        val iv = data.copyOfRange(0, 12)
        val encrypted = data.copyOfRange(12, data.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag is assumed; doFinal throws if the ciphertext or tag fails authentication,
        // for example after the keystore key changes.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    @Synchronized
    fun save(context: Context, session: AccountSession) {
        // Rejects access tokens shorter than 32 characters before anything is written.
        require(session.access.length >= 32)
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(EMAIL, encrypt(session.email))
            .putString(TOKEN, encrypt(session.access))
        // A null refresh token deletes any stored one, so an older refresh token is never loaded
        // alongside a newer access token.
        if (session.refresh != null) {
            editor.putString(REFRESH, encrypt(session.refresh))
        } else {
            editor.remove(REFRESH)
        }
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException.
        check(editor.commit()) { "Unable to persist account session." }
    }

    @Synchronized
    fun load(context: Context): AccountSession? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing email or token means no session, while a missing refresh entry only yields a
        // null refresh.
        val email = prefs.getString(EMAIL, null) ?: return null
        val token = prefs.getString(TOKEN, null) ?: return null
        return try {
            AccountSession(
                email = decrypt(email),
                access = decrypt(token),
                refresh = prefs.getString(REFRESH, null)?.let(::decrypt),
            )
        } catch (e: Exception) {
            // Any decryption failure is reported as no session, and the stored entries are left in
            // place.
            null
        }
    }

    @Synchronized
    fun renew(context: Context, expected: AccountSession): AccountSession? {
        val current = load(context)
        // Returns null when a different account is now stored, so one account's refresh never
        // replaces another's session.
        if (current != null && !current.email.equals(expected.email, ignoreCase = true)) return null
        // A stored access token that differs from expected means renewal already happened; for
        // example, expected "A" with stored "B" returns the stored session without refreshing.
        if (current != null && current.access != expected.access) return current
        // When nothing is stored, expected is refreshed instead and the result is returned without
        // being saved.
        val refreshed = GoogleAuth.refreshSession(current ?: expected)
        // A failed save triggers an attempted clear, with both errors swallowed, and the refreshed
        // session is still returned.
        current?.let { runCatching { save(context, refreshed) }.onFailure { runCatching { clear(context) } } }
        return refreshed
    }

    @Synchronized
    fun clearIfCurrent(context: Context, expected: AccountSession): Boolean {
        val current = load(context)
        // Returns false when a session with a different access token is stored; it returns true
        // and clears when nothing is stored or the tokens match.
        if (current != null && current.access != expected.access) return false
        clear(context)
        return true
    }

    @Synchronized
    fun takeAndClear(context: Context): AccountSession? {
        val current = load(context)
        // Clears even when load returned null because of a decryption failure.
        clear(context)
        return current
    }

    private fun vpnKeySlot(owner: String): String {
        require(owner.isNotBlank())
        // Trimming and lowercasing first means " Bob@X " and "bob@x" share one slot.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(owner.trim().lowercase().toByteArray(Charsets.UTF_8))
        return VPN_PRIVATE_KEY + "_" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    fun saveVpnPrivateKey(context: Context, owner: String, privateKeyBase64: String) {
        // 44 characters is the Base64 length of a 32-byte key.
        require(privateKeyBase64.length == 44)
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(vpnKeySlot(owner), encrypt(privateKeyBase64))
            .commit()
        check(saved)
    }

    fun loadVpnPrivateKey(context: Context, owner: String): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val slot = vpnKeySlot(owner)
        // Unlike load, a decryption failure here throws rather than returning null.
        prefs.getString(slot, null)?.let { return decrypt(it) }

        // Moves a key from the legacy single slot into this owner's slot when the
        // legacy config owner matches or no owner was recorded.
        val value = prefs.getString(VPN_PRIVATE_KEY, null) ?: return null
        val legacyOwner = prefs.getString(VPN_CONFIG_OWNER, null)?.let(::decrypt)
        // saveVpnConfig stores the owner lowercased, and the comparison ignores case against the
        // trimmed owner.
        if (legacyOwner != null && !legacyOwner.equals(owner.trim(), ignoreCase = true)) return null
        val key = decrypt(value)
        // The encrypted string is moved unchanged because it uses the same keystore key; a failed
        // commit throws.
        check(prefs.edit().putString(slot, value).remove(VPN_PRIVATE_KEY).commit())
        return key
    }

    /**
     * Stores a provisioned peer configuration under the account that requested it.
     */
    fun saveVpnConfig(context: Context, owner: String, config: String) {
        require(owner.isNotBlank() && config.contains("[Peer]"))
        // apply writes asynchronously, and config and owner go in one edit, so a later save
        // replaces both for the new owner.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(VPN_CONFIG, encrypt(config))
            .putString(VPN_CONFIG_OWNER, encrypt(owner.trim().lowercase()))
            .apply()
    }

    fun loadVpnConfig(context: Context, owner: String): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cachedOwner = prefs.getString(VPN_CONFIG_OWNER, null) ?: return null
        val config = prefs.getString(VPN_CONFIG, null) ?: return null
        return runCatching {
            // Returns null on owner mismatch or decryption failure, for example when a different
            // account saved the config last.
            if (decrypt(cachedOwner) != owner.trim().lowercase()) null else decrypt(config)
        }.getOrNull()
    }

    @Synchronized
    fun clear(context: Context) {
        // Removes only the session entries, so VPN keys and config survive sign-out.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(EMAIL)
            .remove(TOKEN)
            .remove(REFRESH)
            .commit()
    }
}
