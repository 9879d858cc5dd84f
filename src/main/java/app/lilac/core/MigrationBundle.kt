package app.lilac.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Identity key material, optional box credentials, own name and peer list,
 * serialized to JSON for moving to another device.
 */

@Serializable
data class MigrationBundle(
    val v: Int = 1,
    val privateKeysetJson: String,
    val publicKeysetJson: String,
    val signPrivateKeysetJson: String? = null,
    val signPublicKeysetJson: String? = null,
    val box: BoxCredentials? = null,
    val myName: String = "",
    val peers: List<PeerEntry> = emptyList(),
) {
    /** Serialize to UTF-8 JSON bytes. */
    fun encode(): ByteArray = json.encodeToString(serializer(), this).encodeToByteArray()

    /** Rebuild the [Identity] this bundle carries. */
    fun identity(): Identity = Identity(
        privateKeysetJson = privateKeysetJson,
        publicKeysetJson = publicKeysetJson,
        signPrivateKeysetJson = signPrivateKeysetJson,
        signPublicKeysetJson = signPublicKeysetJson,
    )

    /**
     * decode throws if the JSON is malformed or either required keyset is absent.
     */
    companion object {
        // Unknown keys are skipped, so a bundle carrying extra fields still decodes. Because
        // encodeDefaults is off, fields left at their defaults (v = 1, null signing keysets or
        // box, empty name or peers) are not written, and decoding restores those same defaults.
        private val json = Json { ignoreUnknownKeys = true }

        /** Decode from UTF-8 JSON bytes. */
        fun decode(bytes: ByteArray): MigrationBundle =
            json.decodeFromString(serializer(), bytes.decodeToString())

        /** Assemble a bundle from an identity and the current state. */
        fun from(
            identity: Identity,
            box: BoxCredentials?,
            myName: String,
            peers: List<PeerEntry>,
        ): MigrationBundle = MigrationBundle(
            privateKeysetJson = identity.privateKeysetJson,
            publicKeysetJson = identity.publicKeysetJson,
            signPrivateKeysetJson = identity.signPrivateKeysetJson,
            signPublicKeysetJson = identity.signPublicKeysetJson,
            box = box,
            myName = myName,
            peers = peers,
        )
    }
}
