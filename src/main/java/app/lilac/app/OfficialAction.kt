/*
 * Pairs a quick-action label with its acknowledgement text.
 */
package app.lilac.app

data class OfficialAction(val label: String, val ack: String)
