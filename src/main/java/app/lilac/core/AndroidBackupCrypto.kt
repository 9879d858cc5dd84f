/*
 * Encrypts a 16-byte recovery seed under a passphrase and reverses it. seal draws a fresh salt and
 * nonce, stretches the normalized passphrase with PBKDF2 (SHA-256, or SHA-1 if that throws) into a
 * 256-bit key, and encrypts with AES-GCM bound to a fixed associated-data label. It stores the KDF
 * name, iteration count and base64url fields in a BackupEnvelope. open re-derives the key with
 * whatever KDF and iteration count the envelope names. It turns bad base64, unknown KDFs, missing
 * algorithms and failed authentication into BackupError.
 */
package app.lilac.core

import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64

/**
 * JVM passphrase backup: PBKDF2 stretches the passphrase into an AES-GCM key that seals the
 * recovery seed.
 *
 * PBKDF2 prefers SHA-256 and falls back to SHA-1 when the device doesn't provide it.
 */
object AndroidBackupCrypto : BackupCrypto {

    private const val SALT_BYTES = 16
    private const val NONCE_BYTES = 12
    private const val KEY_BITS = 256
    private const val GCM_TAG_BITS = 128
    /**
     * Fed to updateAAD in both seal and open, so changing it makes every existing envelope fail
     * authentication.
     */
    private const val AAD = "lilac-backup-v1"

    // Source of the fresh salt + nonce that `seal` mints per backup.
    private val rng = SecureRandom()

    override fun seal(seed: ByteArray, passphrase: String): BackupEnvelope {
        require(seed.size == 16) { "A recovery seed is 16 bytes, got ${seed.size}" }
        val salt = ByteArray(SALT_BYTES).also { rng.nextBytes(it) }
        val nonce = ByteArray(NONCE_BYTES).also { rng.nextBytes(it) }
        // kdf records the hash that actually ran, so open re-derives with SHA-1 when seal had to
        // fall back.
        val (kdf, key) = deriveKey(passphrase, salt, BackupEnvelope.DEFAULT_ITERATIONS, preferSha256 = true)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(AAD.encodeToByteArray())
        // Output is ciphertext followed by the 128-bit tag, so a 16-byte seed gives 32 bytes.
        val ct = cipher.doFinal(seed)
        return BackupEnvelope(
            kdf = kdf,
            iter = BackupEnvelope.DEFAULT_ITERATIONS,
            salt = Base64.UrlSafe.encode(salt),
            nonce = Base64.UrlSafe.encode(nonce),
            ct = Base64.UrlSafe.encode(ct),
        )
    }

    override fun open(envelope: BackupEnvelope, passphrase: String): ByteArray {
        val salt = decode(envelope.salt)
        val nonce = decode(envelope.nonce)
        val ct = decode(envelope.ct)
        // Iterations and KDF come from the envelope, not the defaults, so backups sealed with
        // other settings still open.
        val key = deriveKeyFor(envelope.kdf, passphrase, salt, envelope.iter)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(AAD.encodeToByteArray())
        // A wrong key and altered bytes both fail the GCM tag check the same way, hence the shared
        // message.
        val seed = try {
            cipher.doFinal(ct)
        } catch (e: GeneralSecurityException) {
            throw BackupError("Wrong passphrase, or this backup is damaged.")
        }
        // Authentication does not fix the plaintext length, so a valid envelope of any other size
        // is still rejected.
        if (seed.size != 16) throw BackupError("This backup is damaged.")
        return seed
    }

    // MARK: - PBKDF2

    /** Prefer SHA-256, fall back to SHA-1 when the device lacks it. */
    private fun deriveKey(passphrase: String, salt: ByteArray, iterations: Int, preferSha256: Boolean): Pair<String, ByteArray> {
        if (preferSha256) {
            try {
                // NoSuchAlgorithmException comes from SecretKeyFactory.getInstance, so only a
                // missing algorithm triggers the fallback.
                return BackupEnvelope.KDF_SHA256 to pbkdf2("PBKDF2WithHmacSHA256", passphrase, salt, iterations)
            } catch (e: NoSuchAlgorithmException) {
                // fall through to SHA-1
            }
        }
        return BackupEnvelope.KDF_SHA1 to pbkdf2("PBKDF2WithHmacSHA1", passphrase, salt, iterations)
    }

    private fun deriveKeyFor(kdf: String, passphrase: String, salt: ByteArray, iterations: Int): ByteArray {
        val algorithm = when (kdf) {
            BackupEnvelope.KDF_SHA256 -> "PBKDF2WithHmacSHA256"
            BackupEnvelope.KDF_SHA1 -> "PBKDF2WithHmacSHA1"
            else -> throw BackupError("This backup uses an unsupported format.")
        }
        // No fallback here: the key must come from the hash the envelope names.
        try {
            return pbkdf2(algorithm, passphrase, salt, iterations)
        } catch (e: NoSuchAlgorithmException) {
            throw BackupError("This phone can't open this backup format.")
        }
    }

    /** The specific algorithm's availability IS the throw contract — callers rely on it. */
    private fun pbkdf2(algorithm: String, passphrase: String, salt: ByteArray, iterations: Int): ByteArray {
        // Normalizing means " a  b " and "a b" derive the same key.
        val chars = BackupPassphrase.normalize(passphrase).toCharArray()
        val spec = PBEKeySpec(chars, salt, iterations, KEY_BITS)
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).encoded
        } finally {
            // Runs even when getInstance throws, wiping the spec's password copy.
            spec.clearPassword()
        }
    }

    private fun decode(b64: String): ByteArray = try {
        Base64.UrlSafe.decode(b64)
    } catch (e: IllegalArgumentException) {
        throw BackupError("This backup is damaged.")
    }
}
