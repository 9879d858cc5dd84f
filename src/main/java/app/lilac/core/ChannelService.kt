package app.lilac.core

import java.security.GeneralSecurityException
import kotlinx.serialization.json.Json

// Transport choreography above RelayApi: ensure-box, make/accept invite, E2E-seal send,
// collect+open then ack. Pure Kotlin + injected Sealer/LocalStore/RelayApi.
class ChannelService(
    private val relayApi: RelayApi,
    private val sealer: Sealer,
    private val store: LocalStore,
    private val identity: Identity,
) {
    private val json = Json { ignoreUnknownKeys = true }

    var creds: BoxCredentials? = null
        private set
    var peer: Peer? = null
        private set

    init {
        // A stored value that fails to decode throws from the constructor.
        creds = store.get(KEY_CREDS)?.let { json.decodeFromString(BoxCredentials.serializer(), it) }
        peer = store.get(KEY_PEER)?.let { json.decodeFromString(Peer.serializer(), it) }
    }

    // Ensure we have a box on this relay; reuse if already bound to it.
    suspend fun ensureBox(relayUrl: String): BoxCredentials {
        // Credentials bound to a different relay are not reused. A new box replaces them in memory
        // and in the store.
        creds?.takeIf { it.relay == relayUrl.trimEnd('/') }?.let { return it }
        val c = relayApi.createBox(relayUrl)
        creds = c
        store.put(KEY_CREDS, json.encodeToString(BoxCredentials.serializer(), c))
        return c
    }

    suspend fun makeInvite(relayUrl: String): Invite {
        val c = ensureBox(relayUrl)
        return Invite(relay = c.relay, box = c.box, pk = identity.publicKeysetJson)
    }

    suspend fun acceptInvite(invite: Invite) {
        ensureBox(invite.relay) // make sure we have a return box on their relay
        setPeer(Peer(invite.relay, invite.box, invite.pk))
    }

    @Throws(GeneralSecurityException::class)
    suspend fun sendText(text: String) {
        val p = peer ?: error("no peer yet — accept an invite first")
        val c = creds ?: error("no box yet")
        // The payload carries our return box and public keyset so the receiver can reply. The name
        // is empty when none is stored.
        val payload = WirePayload(text, c.relay, c.box, identity.publicKeysetJson, store.get(KEY_MY_NAME) ?: "")
        val data = sealer.seal(json.encodeToString(WirePayload.serializer(), payload).encodeToByteArray(), p.pk)
        relayApi.deposit(p.relay, p.box, data)
    }

    // Pull queued ciphertexts, open+decode each, then ack the ones that opened.
    // A message that fails to open or decode is skipped.
    suspend fun collect(): List<Received> {
        val c = creds ?: return emptyList()
        val msgs = relayApi.collect(c.relay, c.box, c.token)
        if (msgs.isEmpty()) return emptyList()
        val out = mutableListOf<Received>()
        val ids = mutableListOf<String>()
        for (m in msgs) {
            try {
                val plain = sealer.open(m.data).decodeToString()
                val wp = json.decodeFromString(WirePayload.serializer(), plain)
                val from = Peer(wp.fromRelay, wp.fromBox, wp.fromPk)
                // The first sender to arrive becomes the peer only when none is set. Later senders
                // never replace it, but their messages are still returned.
                if (peer == null) setPeer(from)
                out += Received(wp.text, from, wp.name)
                ids += m.id
            } catch (_: Exception) {
            }
        }
        // Ack goes out once, after the loop, and lists only messages that opened and decoded.
        // Skipped messages are never acked here.
        if (ids.isNotEmpty()) relayApi.ack(c.relay, c.box, c.token, ids)
        return out
    }

    private fun setPeer(p: Peer) {
        peer = p
        store.put(KEY_PEER, json.encodeToString(Peer.serializer(), p))
    }

    companion object {
        const val KEY_CREDS = "lilac_box_creds_v1"
        const val KEY_PEER = "lilac_peer_v1"
        val KEY_MY_NAME = "lilac_my_name_v1"
    }
}
