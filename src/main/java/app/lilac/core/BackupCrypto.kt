package app.lilac.core

/**
 * Passphrase encryption for the recovery seed (see [BackupEnvelope]).
 */
interface BackupCrypto {
    /** Encrypt the 16-byte [seed] under [passphrase]. A fresh random salt + nonce per call. */
    fun seal(seed: ByteArray, passphrase: String): BackupEnvelope

    /** Decrypt the envelope's seed. Wrong passphrase / tampered ciphertext is a [BackupError]. */
    fun open(envelope: BackupEnvelope, passphrase: String): ByteArray
}
