package app.lilac.core

import kotlinx.serialization.json.Json

/**
 * MigrationService — moves a [MigrationBundle] out of one phone and into another.
 *
 * Export reads the identity from [Vault] and the box credentials, paired peer and names from
 * [LocalStore]; import writes them back under the same keys.
 */
class MigrationService(private val vault: Vault, private val store: LocalStore) {

    /** Bundle this phone's state up. Requires an identity to be present in the vault. */
    suspend fun export(): MigrationBundle {
        // Fails before anything else is read, so a phone without an identity exports nothing.
        val saved = vault.load(MailboxStore.VAULT_KEY) ?: throw IllegalStateException("no identity on this phone to move")
        val identity = Identity.decode(saved)
        val box = store.get(ChannelService.KEY_CREDS)?.let { json.decodeFromString(BoxCredentials.serializer(), it) }
        val peer = store.get(ChannelService.KEY_PEER)?.let { json.decodeFromString(Peer.serializer(), it) }
        // A single peer slot exists, so the list holds zero or one entry; missing names travel as
        // empty strings.
        val peers = peer?.let {
            listOf(PeerEntry(
                peer = it,
                name = store.get(NameKeys.receivedName(it.box)) ?: "",
                nick = store.get(NameKeys.nickname(it.box)) ?: ""))
        }.orEmpty()
        return MigrationBundle.from(identity, box, store.get(NameKeys.MY_NAME) ?: "", peers)
    }

    /**
     * Restore a bundle into this phone: identity, box credentials, peers with their names, and
     * this phone's own display name.
     */
    suspend fun import(bundle: MigrationBundle) {
        vault.store(MailboxStore.VAULT_KEY, bundle.identity().encode())
        bundle.box?.let { store.put(ChannelService.KEY_CREDS, json.encodeToString(BoxCredentials.serializer(), it)) }
        for (p in bundle.peers) {
            // Each entry overwrites the single peer slot, so the last one is kept, while names
            // stay keyed per box.
            store.put(ChannelService.KEY_PEER, json.encodeToString(Peer.serializer(), p.peer))
            // Empty strings are skipped, so names already on this phone are kept rather than
            // blanked.
            if (p.name.isNotEmpty()) store.put(NameKeys.receivedName(p.peer.box), p.name)
            if (p.nick.isNotEmpty()) store.put(NameKeys.nickname(p.peer.box), p.nick)
        }
        if (bundle.myName.isNotEmpty()) store.put(NameKeys.MY_NAME, bundle.myName)
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
    }
}
