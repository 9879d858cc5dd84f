package app.lilac.core

import kotlinx.serialization.Serializable

/**
 * The application payload exchanged between peers: [text] plus the sender's
 * relay, box and public key. [name] is the sender's name, empty by default.
 */
@Serializable
data class WirePayload(
    val text: String,
    val fromRelay: String,
    val fromBox: String,
    val fromPk: String,
    val name: String = "",
)
