package app.lilac.app

import androidx.compose.ui.graphics.Color

/**
 * An official channel (an organisation or a business contact) with its initial messages and the
 * quick actions offered in its conversation.
 */
data class OfficialAccount(
    val id: String,
    val name: String,
    val kind: OfficialKind,
    val org: String,
    val avatarColor: Color,
    val time: String,
    val snippet: String,
    val unread: Int,
    val initialMessages: List<OfficialMessage>,
    val actions: List<OfficialAction> = emptyList(),
    /** Optional role/tag of an individual (e.g. "Sales / Manager"). */
    val role: String? = null,
)
