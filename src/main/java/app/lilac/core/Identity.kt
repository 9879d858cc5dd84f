package app.lilac.core

/** All of an item's key material, from the vault. Encryption and signing halves are
 * kept separate.
 *
 * Sign fields are null for an identity loaded from a pre-signing vault entry; [canSign]
 * is false there.
 */
class Identity(
    val privateKeysetJson: String,
    val publicKeysetJson: String,
    val signPrivateKeysetJson: String? = null,
    val signPublicKeysetJson: String? = null,
) {
    val canSign: Boolean get() = signPrivateKeysetJson != null && signPublicKeysetJson != null

    fun encode(): ByteArray {
        val signPriv = signPrivateKeysetJson ?: ""
        val signPub = signPublicKeysetJson ?: ""
        return (
            HEADER_V2 +
                "$privateKeysetJson$SEP" +
                "$publicKeysetJson$SEP" +
                "$signPriv$SEP" +
                signPub
            ).encodeToByteArray()
    }

    companion object {
        private const val HEADER_V2 = "--lilac-identity-v2--\n"
        private const val SEP = "\n--lilac-identity-v1--\n"

        /**
         * Decodes both formats: v2 (header + four parts, possibly empty sign parts)
         * and v1 (two parts, no sign keys).
         */
        fun decode(bytes: ByteArray): Identity {
            val s = bytes.decodeToString()
            if (s.startsWith(HEADER_V2)) {
                val parts = s.removePrefix(HEADER_V2).split(SEP)
                require(parts.size == 4) { "Vault entry is not a v2 identity" }
                return Identity(
                    parts[0],
                    parts[1],
                    signPrivateKeysetJson = parts[2].ifEmpty { null },
                    signPublicKeysetJson = parts[3].ifEmpty { null },
                )
            }
            val parts = s.split(SEP)
            require(parts.size == 2) { "Vault entry is not a v1 identity" }
            return Identity(parts[0], parts[1])
        }
    }
}
