package app.lilac.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * A shareable Lilac contact invite: your mailbox relay plus your two public keys,
 * packed into a single self-contained link.
 *
 * ```
 * lilac://i/<base64url(json)>
 * ```
 *
 * A hand-typed or pasted invite can include arbitrary text around the
 * payload, so [decode] is deliberately lenient: it looks for the first
 * `lilac://i/` prefix anywhere in the input rather than requiring the whole
 * string to match, and ignores any unknown JSON fields.
 */
@OptIn(ExperimentalEncodingApi::class)
@Serializable
data class Invite(
    /** Format version. */
    val v: Int = 1,
    /** Base URL of the mailbox relay that fronts you. */
    val relay: String,
    /** Your box public key. */
    val box: String,
    /** Your sign public key. */
    val pk: String,
) {
    /** The payload encoding: base64url(json). */
    fun encode(): String = Base64.UrlSafe.encode(
        json
            .encodeToString(serializer(), this)
            .encodeToByteArray()
    )

    /** The full `lilac://i/<payload>` link. */
    fun toLink(): String = SCHEME + encode()

    /** A human-readable share message: an intro line, then the link on its own line. */
    fun toShareText(): String = "Meet me on Lilac — no number needed. $LINK_HINT\n${toLink()}"

    companion object {
        /**
         * Both toLink and decode use this prefix, so changing it stops links that were already
         * shared from being recognised.
         */
        private const val SCHEME = "lilac://i/"

        /** The tail of the share intro line (after "Meet me on Lilac — no number needed."). */
        private const val LINK_HINT = "Open the link in the Lilac app:"

        // Lenient: ignore fields we don't know about.
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Parse an invite out of anything the caller has on hand: a bare packed
         * payload, a full `lilac://i/...` link, or a whole share message like
         * [toShareText] produces. The share message's intro line is not part
         * of the base64url payload and must not be passed to the decoder.
         *
         * If the input contains `lilac://i/`, only the text after its first
         * occurrence is read, stopping at the first whitespace. Otherwise the
         * trimmed input is decoded as the payload itself.
         */
        fun decode(raw: String): Invite {
            val trimmed = raw.trim()
            val packed = if (trimmed.contains(SCHEME)) {
                // Only the first prefix counts, and the payload ends at the first whitespace. That
                // way the intro line before it and any text after it are never decoded.
                trimmed.substringAfter(SCHEME).takeWhile { !it.isWhitespace() }
            } else {
                // Without the prefix, the whole trimmed input must be the payload, so any
                // surrounding text makes decoding fail.
                trimmed
            }
            // Nothing is caught here. Bad base64, or JSON that lacks relay, box or pk, throws to
            // the caller. A missing v becomes 1.
            return json.decodeFromString(
                serializer(),
                Base64.UrlSafe.decode(packed).decodeToString(),
            )
        }
    }
}
