/*
 * One chat message, tagged with who sent it: Them, Me or System.
 */
package app.lilac.app

data class OfficialMessage(val text: String, val from: From) {
    enum class From { Them, Me, System }
}
