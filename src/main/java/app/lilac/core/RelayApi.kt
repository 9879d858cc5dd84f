package app.lilac.core

/**
 * The mailbox relay: boxes that anyone can drop sealed blobs into and only the
 * token holder can read and clear.
 */
interface RelayApi {
    /** Opens a new box on the relay at [relayUrl]. */
    suspend fun createBox(relayUrl: String): BoxCredentials

    /** Drops [blob] into someone's [box]; no token needed. */
    suspend fun deposit(relayUrl: String, box: String, blob: ByteArray)

    /** The messages waiting in our [box]; they stay there until acked. */
    suspend fun collect(relayUrl: String, box: String, token: String): List<RelayMessage>

    /** Removes the messages with these [ids] from our [box]. */
    suspend fun ack(relayUrl: String, box: String, token: String, ids: List<String>)
}
