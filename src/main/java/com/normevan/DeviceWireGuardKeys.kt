/*
 * Keeps one WireGuard key pair per owner, storing only the private key through SessionStore and
 * handing out the derived public key. Callers either reuse the stored key, creating it on first
 * use, read it without creating, or force a fresh one.
 */
package com.normevan

import android.content.Context
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

internal object DeviceWireGuardKeys {
    data class PublicIdentity(val publicKeyBase64: String)

    /**
     * Reuses the owner's stored key, or else generates a pair and saves its private half first. A
     * stored value that fails to parse propagates its exception here.
     */
    fun getOrCreate(context: Context, owner: String): PublicIdentity {
        val pair = SessionStore.loadVpnPrivateKey(context, owner)
            ?.let { KeyPair(Key.fromBase64(it)) }
            ?: KeyPair().also {
                SessionStore.saveVpnPrivateKey(
                    context.applicationContext,
                    owner,
                    it.privateKey.toBase64(),
                )
            }
        return PublicIdentity(pair.publicKey.toBase64())
    }

    /**
     * Unlike getOrCreate, never writes; a missing or unparsable stored key gives null.
     */
    fun getExisting(context: Context, owner: String): PublicIdentity? = SessionStore
        .loadVpnPrivateKey(context, owner)
        ?.runCatching { PublicIdentity(KeyPair(Key.fromBase64(this)).publicKey.toBase64()) }
        ?.getOrNull()

    /**
     * Always generates a new pair and overwrites the owner's stored private key, so the previous
     * public key is no longer derivable.
     */
    fun replaceConflictingKey(context: Context, owner: String): PublicIdentity {
        val pair = KeyPair()
        SessionStore.saveVpnPrivateKey(context, owner, pair.privateKey.toBase64())
        return PublicIdentity(pair.publicKey.toBase64())
    }
}
