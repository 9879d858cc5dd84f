package app.lilac.core

import kotlinx.serialization.Serializable

/**
 * The relay endpoint, the `box` address on it and the `token` used to access that box.
 */
@Serializable
data class BoxCredentials(val relay: String, val box: String, val token: String)
