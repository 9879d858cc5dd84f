package app.lilac.app

/** Connects using the given text. */
suspend fun connectWithText(activity: MainActivity, text: String) {
    // No catch here, so any exception from connectWith reaches the caller.
    activity.connectWith(text)
}
