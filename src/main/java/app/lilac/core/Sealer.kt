package app.lilac.core

import java.security.GeneralSecurityException

/**
 * End-to-end sealing: anyone can seal to a public keyset, only the holder of the
 * matching private keyset can open.
 */
interface Sealer {
    /** Seals [plaintext] to the recipient's public keyset JSON [recipientPk]. */
    @Throws(GeneralSecurityException::class)
    fun seal(plaintext: ByteArray, recipientPk: String): ByteArray

    /** Opens a blob sealed to our own keys; anything else throws. */
    @Throws(GeneralSecurityException::class)
    fun open(ciphertext: ByteArray): ByteArray
}
