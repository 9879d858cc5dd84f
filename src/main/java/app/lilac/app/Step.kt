package app.lilac.app

/**
 * Declaration order sets the ordinals, so reordering changes ordinal and compareTo results.
 */
private enum class Step {
    Welcome, Show, Verify, Done
}
