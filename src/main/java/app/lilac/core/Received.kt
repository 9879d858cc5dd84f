/*
 * Plain holder grouping a text, a Peer and a name, without serialization support.
 */
package app.lilac.core

class Received(val text: String, val peer: Peer, val name: String)
