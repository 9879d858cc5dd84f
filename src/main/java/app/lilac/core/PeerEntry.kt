package app.lilac.core

import kotlinx.serialization.Serializable

/**
 * One paired contact as it travels in a [MigrationBundle].
 */
@Serializable
data class PeerEntry(val peer: Peer, val name: String = "", val nick: String = "")
