package app.lilac.core

import kotlin.io.encoding.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The passphrase backup of a 16-byte recovery seed.
 *
 * The passphrase is stretched with PBKDF2 into an AES-GCM key that encrypts the seed. The
 * envelope is URL-safe base64 JSON, carried inside a `lilac://b/…` link; a [BackupCrypto]
 * seals and opens it.
 */
@Serializable
data class BackupEnvelope(
    val v: Int = 1,
    val kdf: String = KDF_SHA256,
    val iter: Int,
    val salt: String,   // base64url
    val nonce: String,
    val ct: String,     // ciphertext ‖ GCM tag
) {
    fun encode(): String =
        Base64.UrlSafe.encode(json.encodeToString(serializer(), this).encodeToByteArray())

    fun toLink(): String = SCHEME + encode()

    companion object {
        const val KDF_SHA256 = "pbkdf2-hmac-sha256"
        const val KDF_SHA1 = "pbkdf2-hmac-sha1"
        const val DEFAULT_ITERATIONS = 600_000
        const val SCHEME = "lilac://b/"

        // Unknown fields are skipped, so envelopes carrying extra keys still decode.
        private val json = Json { ignoreUnknownKeys = true }

        // This only checks for the scheme, so true does not mean decode will succeed.
        fun looksLikeBackup(raw: String): Boolean = raw.trim().contains(SCHEME)

        /** Tolerant of surrounding whitespace and a user pasting the whole `lilac://b/…` link. */
        fun decode(raw: String): BackupEnvelope {
            var s = raw.trim()
            if (s.contains(SCHEME)) {
                // Only the run after the scheme up to the first whitespace is kept, so text pasted
                // before or after the link is dropped.
                s = s.substringAfter(SCHEME).takeWhile { !it.isWhitespace() }
            }
            return json.decodeFromString(
                serializer(),
                Base64.UrlSafe.decode(s).decodeToString(),
            )
        }
    }
}
