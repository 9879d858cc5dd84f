package app.lilac.core

import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.hybrid.HybridConfig

/**
 * Seals with Tink hybrid encryption (HPKE) to a public keyset and opens with the
 * identity's private keyset.
 */
class TinkSealer(private val identity: Identity) : Sealer {

    init {
        // Registration must come before getPrimitive, or no HPKE primitive is found.
        HybridConfig.register()
    }

    // Parsed on first open, so a sealer that only seals never touches the private keyset.
    private val decrypter: HybridDecrypt by lazy {
        TinkJsonProtoKeysetFormat.parseKeyset(identity.privateKeysetJson, InsecureSecretKeyAccess.get())
            .getPrimitive(HybridDecrypt::class.java)
    }

    override fun seal(plaintext: ByteArray, recipientPk: String): ByteArray =
        TinkJsonProtoKeysetFormat.parseKeysetWithoutSecret(recipientPk)
            .getPrimitive(HybridEncrypt::class.java)
            .encrypt(plaintext, CONTEXT)

    override fun open(ciphertext: ByteArray): ByteArray = decrypter.decrypt(ciphertext, CONTEXT)

    companion object {
        // Both ends must use the same context info, so it stays empty.
        private val CONTEXT = ByteArray(0)
    }
}
