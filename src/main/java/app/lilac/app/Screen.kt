package app.lilac.app

/** Which root screen the app shows. */
internal sealed interface Screen {
    /**
     * Stateless cases are data objects, so equality and toString need no fields.
     */
    data object Opening : Screen
    data object Ready : Screen
    data class Failed(val detail: String) : Screen
}
