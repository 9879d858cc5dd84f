/*
 * Pairs a chat message's text with a flag marking it as mine.
 */
package app.lilac.app

data class ChatLine(val text: String, val mine: Boolean)
