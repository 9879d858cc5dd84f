package app.lilac.app

/** The four tabs of the main app shell. */
enum class Tab {
    /**
     * Entry order fixes each ordinal, so reordering changes any ordinal-based indexing.
     */
    Chats,
    Connect,
    SignIn,
    Profile,
}
