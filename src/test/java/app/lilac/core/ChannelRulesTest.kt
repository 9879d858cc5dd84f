/*
 * Checks three behaviours through fake peers. makeInvite gives one box per relay URL and saves the
 * latest credentials in the store. collect hands back only blobs that open and acks just those. An
 * import restores the identity and peer yet keeps names the receiving store already had. Each
 * service comes from channel(), which pairs a ChannelService with a TinkSealer over the same
 * Identity, and services sharing one MemoryRelay reach each other's boxes.
 */
package app.lilac.core

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the chat and the move rest on: boxes per relay, what collect keeps and acks, what an import keeps. */
@RunWith(RobolectricTestRunner::class)
class ChannelRulesTest {

    /** A relay held in memory, to watch what the channel asks of it. */
    private class MemoryRelay : RelayApi {
        val boxes = mutableMapOf<String, MutableList<RelayMessage>>()
        /**
         * One counter numbers both boxes and messages, so the first createBox gives box0 and a
         * deposit after it gives m1.
         */
        var next = 0
        override suspend fun createBox(relayUrl: String) =
            BoxCredentials(relayUrl, "box${next++}", "token").also { boxes[it.box] = mutableListOf() }
        override suspend fun deposit(relayUrl: String, box: String, blob: ByteArray) {
            boxes.getValue(box) += RelayMessage("m${next++}", blob)
        }
        /**
         * Returns a copy and ignores the token, so collecting drains nothing; only ack removes,
         * and the second collect below relies on that.
         */
        override suspend fun collect(relayUrl: String, box: String, token: String) = boxes.getValue(box).toList()
        override suspend fun ack(relayUrl: String, box: String, token: String, ids: List<String>) {
            boxes.getValue(box).removeAll { it.id in ids }
        }
    }

    private fun channel(relay: RelayApi, store: LocalStore = MemoryStore(), identity: Identity = TinkIdentityFactory.generate()) =
        ChannelService(relay, TinkSealer(identity), store, identity)

    @Test
    fun aBoxIsMadeOncePerRelayAndKeptInTheStore() = runBlocking {
        val relay = MemoryRelay()
        val store = MemoryStore()
        val me = channel(relay, store)
        val first = me.makeInvite("https://a.example")
        assertEquals(first.box, me.makeInvite("https://a.example").box)
        assertNotEquals(first.box, me.makeInvite("https://b.example").box)
        // A new service on the same store reads the saved credentials, which name the relay of the
        // latest invite.
        assertEquals("https://b.example", channel(relay, store).creds!!.relay)
    }

    @Test
    fun collectSkipsWhatDoesNotOpenAcksTheRestAndTakesTheFirstSenderAsPeer() = runBlocking {
        val relay = MemoryRelay()
        val me = channel(relay)
        val invite = me.makeInvite("https://a.example")
        val ana = channel(relay, MemoryStore().apply { put(NameKeys.MY_NAME, "Ana") })
        ana.acceptInvite(invite)
        // Three raw bytes go straight into the box; they were never sealed, so they can't open.
        relay.deposit(invite.relay, invite.box, byteArrayOf(9, 9, 9))
        ana.sendText("hello")

        val got = me.collect()
        assertEquals(listOf("hello" to "Ana"), got.map { it.text to it.name })
        assertEquals(ana.creds!!.box, me.peer!!.box)
        // Only the blob that didn't open stays in the box.
        assertEquals(listOf(3), relay.boxes.getValue(invite.box).map { it.data.size })
        // hello was acked; the three junk bytes remain but still don't open, so nothing comes
        // back.
        assertEquals(emptyList<Received>(), me.collect())
    }

    @Test
    fun anImportKeepsNamesTheBundleLeavesEmpty() = runBlocking {
        val old = MemoryStore()
        val identity = TinkIdentityFactory.generate()
        old.store(MailboxStore.VAULT_KEY, identity.encode())
        val peer = Peer("https://a.example", "friend", "pk")
        old.put(ChannelService.KEY_PEER, Json.encodeToString(Peer.serializer(), peer))
        old.put(NameKeys.receivedName("friend"), "Ana")
        val bundle = MigrationService(old, old).export()

        val new = MemoryStore().apply {
            put(NameKeys.MY_NAME, "Kai")
            put(NameKeys.nickname("friend"), "Annie")
        }
        // The bundle goes through encode and decode, so the import reads the serialized form.
        MigrationService(new, new).import(MigrationBundle.decode(bundle.encode()))
        assertEquals(identity.publicKeysetJson, Identity.decode(new.bytes.getValue(MailboxStore.VAULT_KEY)).publicKeysetJson)
        assertEquals("Ana", new.get(NameKeys.receivedName("friend")))
        // The old store had no nickname or MY_NAME, so the values the new store set beforehand
        // must survive the import.
        assertEquals("Annie", new.get(NameKeys.nickname("friend")))
        assertEquals("Kai", new.get(NameKeys.MY_NAME))
        assertEquals(peer, Json.decodeFromString(Peer.serializer(), new.get(ChannelService.KEY_PEER)!!))
    }
}
