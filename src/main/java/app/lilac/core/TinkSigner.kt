package app.lilac.core

import android.util.Base64
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.PublicKeySign
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.signature.SignatureConfig
import org.json.JSONObject

/**
 * Signs challenges with the identity's Ed25519 signing keyset.
 */
class TinkSigner(private val identity: Identity) {

    private val signer: PublicKeySign

    init {
        // Registration must come before getPrimitive, or no Ed25519 signer is found for the
        // keyset.
        SignatureConfig.register()
        // A missing private keyset throws IllegalArgumentException here, so a TinkSigner never
        // exists without a signer.
        val privateKeyJson = requireNotNull(identity.signPrivateKeysetJson) {
            "Identity has no signing key — cannot sign in elsewhere"
        }
        val handle = TinkJsonProtoKeysetFormat.parseKeyset(
            privateKeyJson,
            InsecureSecretKeyAccess.get(),
        )
        signer = handle.getPrimitive(PublicKeySign::class.java)
    }

    /** Signature over [challenge]. */
    fun sign(challenge: ByteArray): ByteArray = signer.sign(challenge)

    companion object {
        /**
         * The raw 32-byte Ed25519 public key from an exported public keyset
         * JSON. The first key's `keyData.value` is decoded and scanned for
         * the field header `0x12 0x20`; the 32 bytes after it are the key.
         */
        fun rawPublicKey(signPublicKeysetJson: String): ByteArray {
            val key = JSONObject(signPublicKeysetJson).getJSONArray("key")
            val keyData = key.getJSONObject(0).getJSONObject("keyData")
            val bytes = Base64.decode(keyData.getString("value"), Base64.DEFAULT)
            var i = 0
            // A match needs 2 header bytes plus 32 key bytes, so a 34-byte value is checked only
            // at offset 0.
            while (i + 34 <= bytes.size) {
                if (
                    bytes[i].toInt() and 0xFF == 0x12 &&
                    bytes[i + 1].toInt() and 0xFF == 0x20
                ) {
                    return bytes.copyOfRange(i + 2, i + 34)
                }
                i++
            }
            // Reached when the value is empty, shorter than 34 bytes, or has no header.
            error("Could not find Ed25519 raw public key in keyset")
        }
    }
}
