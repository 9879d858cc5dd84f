package app.lilac.core

/** A phone's store and vault held in memory, for the other phone of a test. */
class MemoryStore : LocalStore, Vault {
    val values = mutableMapOf<String, String>()
    val bytes = mutableMapOf<String, ByteArray>()
    override fun get(key: String) = values[key]
    override fun put(key: String, value: String) { values[key] = value }
    override fun remove(key: String) { values.remove(key) }
    override suspend fun load(key: String) = bytes[key]
    override suspend fun store(key: String, bytes: ByteArray) { this.bytes[key] = bytes }
    override suspend fun isSealedBackupAvailable() = false
    override suspend fun wipe() = bytes.clear()
}
