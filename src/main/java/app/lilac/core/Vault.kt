package app.lilac.core

/**
 * Key storage behind an interface.
 */
interface Vault {
    /** Loads the bytes stored under [key]. */
    suspend fun load(key: String): ByteArray?

    /** Stores [bytes] under [key]. */
    suspend fun store(key: String, bytes: ByteArray)

    /** Whether a sealed backup is available. */
    suspend fun isSealedBackupAvailable(): Boolean

    /** Removes everything the vault manages. */
    suspend fun wipe()
}
