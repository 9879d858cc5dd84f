package app.lilac.app

/** Outgoing DM send — sends via channel and appends locally only on success. */
suspend fun sendChatText(activity: MainActivity, text: String) {
    try {
        val ch = activity.channel ?: error("not connected yet")
        ch.sendText(text)
        activity.chatLines.add(ChatLine(text, true))
    } catch (e: Exception) {
        // A failed send appends nothing; the status shows at most 60 characters of the message.
        activity.chatStatus.value = "couldn't send: ${e.message?.take(60)}"
    }
}
