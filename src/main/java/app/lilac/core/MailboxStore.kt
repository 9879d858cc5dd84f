package app.lilac.core

/**
 * Loads this user's persistent mailbox identity from the [Vault], generating a
 * fresh one on first run and persisting it afterwards.
 */
class MailboxStore(
    private val vault: Vault,
    private val factory: IdentityFactory,
) {
    /**
     * Return the persisted identity, generating and persisting one on first run.
     *
     * Also migrates identities that cannot sign: [IdentityFactory.ensureSigning]
     * adds the signing keys, and the updated blob is written back so it isn't
     * re-migrated each launch.
     */
    suspend fun loadOrCreate(): Mailbox {
        val saved = vault.load(VAULT_KEY)
        if (saved == null) {
            // First run: generate an identity from a fresh seed and persist the
            // seed too, so the same identity can be restored from it later.
            val seed = factory.newSeedEntropy()
            val created = factory.fromSeed(seed)
            // The seed is written before the identity, so the identity's presence is what marks
            // the first run as done. A failure in between regenerates both on the next launch.
            vault.store(SEED_KEY, seed)
            vault.store(VAULT_KEY, created.encode())
            return Mailbox(created, restored = false)
        }
        val loaded = Identity.decode(saved)
        if (loaded.canSign) {
            return Mailbox(loaded, restored = true)
        }
        // Identity with no signing keys: add them and persist the result.
        val migrated = factory.ensureSigning(loaded)
        // Written back so later launches take the canSign path instead of migrating again.
        vault.store(VAULT_KEY, migrated.encode())
        return Mailbox(migrated, restored = true)
    }

    /** This user's stored seed entropy, or null if none was stored. */
    suspend fun revealSeed(): ByteArray? = vault.load(SEED_KEY)

    /**
     * Replace this user's identity with one derived from [entropy], persisting both
     * the seed and the identity.
     */
    suspend fun installFromSeed(entropy: ByteArray): Mailbox {
        val identity = factory.fromSeed(entropy)
        // Both keys are overwritten, so the previous identity and seed are lost.
        vault.store(SEED_KEY, entropy)
        vault.store(VAULT_KEY, identity.encode())
        return Mailbox(identity, restored = true)
    }

    companion object {
        /**
         * Stored data lives under these keys. Renaming VAULT_KEY makes an existing user look like
         * a first run.
         */
        const val VAULT_KEY = "lilac_identity_v1"
        const val SEED_KEY = "lilac_seed_v1"
    }
}
