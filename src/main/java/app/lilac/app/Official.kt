/*
 * Provides demo official accounts and turns each into a conversation-list row. Each demo account
 * sets the row's title, snippet, time, unread count and avatar color directly, so the list entry
 * matches the account. The two Org entries each offer three quick actions, and each action pairs a
 * button label with its acknowledgement text. The Biz entry is an individual with a role and no
 * actions. Times are ready-made display strings such as "9:30" or "Yesterday", not timestamps.
 */
package app.lilac.app

import androidx.compose.ui.graphics.Color

/**
 * The avatar seed reuses the account id, so row and conversation share one key; official rows are
 * always marked verified.
 */
fun OfficialAccount.toRow() =
    ConversationRow(
        id = id, title = name, snippet = snippet, time = time, unread = unread,
        avatarSeed = id, official = true, kind = kind, verified = true, avatarColor = avatarColor,
    )

/**
 * Builds a new list on every call. The three ids are distinct, and toRow carries each id into both
 * the row id and the avatar seed.
 */
fun demoOfficialAccounts(): List<OfficialAccount> = listOf(
    OfficialAccount(
        id = "northwind", name = "Northwind Cloud", kind = OfficialKind.Org, org = "Northwind, Inc.",
        avatarColor = Color(0xFF1F6FD6), time = "9:30", snippet = "We noticed a sign-in from a new device", unread = 1,
        initialMessages = listOf(OfficialMessage("We noticed a sign-in from a new device (MacBook Air, Tokyo). If this wasn't you, block it now.", OfficialMessage.From.Them)),
        actions = listOf(
            OfficialAction("Approve this sign-in", "Sign-in approved."),
            OfficialAction("I don't recognise this", "Blocked. Your account is protected."),
            OfficialAction("View history", "Opened your sign-in history."),
        ),
    ),
    OfficialAccount(
        id = "greenfield", name = "Greenfield Bank", kind = OfficialKind.Org, org = "Greenfield Bank",
        avatarColor = Color(0xFF0F8A45), time = "Yesterday", snippet = "Your statement was updated", unread = 0,
        initialMessages = listOf(OfficialMessage("Your statement was updated. Billing notices appear only inside this app — we never send them by email or SMS.", OfficialMessage.From.Them)),
        actions = listOf(
            OfficialAction("View statement", "Opened your latest statement."),
            OfficialAction("Notification settings", "Opened notification settings."),
            OfficialAction("Contact support", "Connecting you to support."),
        ),
    ),
    OfficialAccount(
        id = "mei", name = "Mei Tanaka", kind = OfficialKind.Biz, org = "Northwind, Inc.",
        avatarColor = Color(0xFFE08A16), time = "11:05", snippet = "Thanks for the document. I'll review it.", unread = 0,
        initialMessages = listOf(
            OfficialMessage("I've shared the minutes from earlier — please take a look.", OfficialMessage.From.Me),
            OfficialMessage("Thanks for the document. I'll review it.", OfficialMessage.From.Them),
        ),
        role = "Sales / Manager",
    ),
)
