// Stands in for the device's Google account service behind android.credentials.CredentialManager (which never answers
// under Robolectric): a Google ID option gets a signed, JWT-shaped ID token for the account in System property
// host.google.email, issued to the server client id the app asked for; any other request gets TYPE_NO_CREDENTIAL.
package host

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleCredentialShadow {
    /**
     * The cancellationSignal is never read, so a cancelled request still gets its answer, and no
     * account picker is shown, unlike the device's credential service.
     */
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL && it.credentialRetrievalData.getString(CLIENT_ID_KEY) != null
        }?.credentialRetrievalData
        if (option == null) {
            executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google ID option in the request."))
            }
            return
        }
        val email = System.getProperty("host.google.email", "google.user@example.com")
        val name = email.substringBefore('@').split('.', '_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
        val sub = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())).toString().take(21)
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", option.getString(CLIENT_ID_KEY))
            .put("sub", sub).put("email", email).put("email_verified", true).put("name", name)
            .put("iat", now).put("exp", now + 3600)
        option.getString(NONCE_KEY)?.let { payload.put("nonce", it) }
        val unsigned = b64(JSONObject().put("alg", "RS256").put("typ", "JWT").toString().toByteArray()) + "." + b64(payload.toString().toByteArray())
        // Google's published signing keys will not verify this signature, unlike the signature on
        // a real Google ID token.
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(signingKeys.private); update(unsigned.toByteArray()); sign() }
        val data = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name).setIdToken(unsigned + "." + b64(signature)).build().data
        executor.execute { callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))) }
    }

    companion object {
        private const val CLIENT_ID_KEY = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID"
        private const val NONCE_KEY = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_NONCE"

        /** Signs the ID tokens; a local server stand-in may verify them with signingKeys.public. */
        val signingKeys: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }

        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
