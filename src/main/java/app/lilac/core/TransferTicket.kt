package app.lilac.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * A transfer ticket: the [relay], the [box] public key and the [pk] public
 * key of the other end.
 *
 * The wire form is one `lilac://t/…` link: base64url(JSON).
 */
@OptIn(ExperimentalEncodingApi::class)
@Serializable
data class TransferTicket(
    val v: Int = 1,
    val relay: String,
    val box: String,
    val pk: String,
) {
    /**
     * With the default Json settings, v is left out while it equals 1, and decode restores it from
     * the default.
     */
    fun encode(): String =
        Base64.UrlSafe.encode(json.encodeToString(this).toByteArray(Charsets.UTF_8))

    fun toLink(): String = "$SCHEME${encode()}"

    companion object {
        const val SCHEME = "lilac://t/"
        /**
         * Unknown keys are skipped, but a missing relay, box or pk still fails decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** True when [raw] looks like a ticket — any amount of text around the link. */
        fun looksLikeTicket(raw: String): Boolean = raw.trim().contains(SCHEME)

        fun decode(raw: String): TransferTicket {
            val s = raw.trim()
            // Accept either a bare base64url token or text containing
            // "lilac://t/<token>"; the token ends at the first whitespace.
            val token = if (SCHEME in s) {
                // When the text holds several links, only the first is read.
                s.substringAfter(SCHEME).takeWhile { !it.isWhitespace() }
            } else {
                s
            }
            // A token that is not valid base64url throws here.
            val text = Base64.UrlSafe.decode(token).decodeToString()
            return json.decodeFromString(text)
        }
    }
}
