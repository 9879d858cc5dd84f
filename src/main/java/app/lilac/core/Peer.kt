/*
 * Serializable peer record; its box value also keys that peer's stored name and nickname.
 */
package app.lilac.core

import kotlinx.serialization.Serializable

@Serializable
data class Peer(val relay: String, val box: String, val pk: String)
