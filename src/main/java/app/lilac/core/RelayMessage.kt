package app.lilac.core

/** One message waiting in a box: the relay's [id] for it and the sealed [data]. */
class RelayMessage(val id: String, val data: ByteArray)
