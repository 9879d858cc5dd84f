package app.lilac.core

/**
 * Service interface for minting, restoring, and upgrading identities.
 */
interface IdentityFactory {
    /** Fresh entropy for seeding an identity. */
    fun newSeedEntropy(): ByteArray

    /** Builds an identity from the given seed entropy. */
    fun fromSeed(entropy: ByteArray): Identity

    /** Fresh random identity. */
    fun generate(): Identity

    /** Returns an identity that has sign keysets, based on the given one. */
    fun ensureSigning(identity: Identity): Identity
}
