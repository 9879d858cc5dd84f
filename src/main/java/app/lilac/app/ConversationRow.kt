/*
 * Holds one conversation row's display values immutably, with data-class equality and copy.
 */
package app.lilac.app

/**
 * The last four properties default to false or null, so callers may leave them out.
 */
data class ConversationRow(
    val id: String,
    val title: String,
    val snippet: String,
    val time: String,
    val unread: Int,
    val avatarSeed: String,
    val official: Boolean = false,
    val kind: OfficialKind? = null,
    val verified: Boolean = false,
    val avatarColor: androidx.compose.ui.graphics.Color? = null,
)
