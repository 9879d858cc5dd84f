/*
 * Recovery goes from idle to showing words, to entering them (with an error or busy state), to
 * restored.
 */
package app.lilac.app

sealed interface RecoveryState {
    data object Idle : RecoveryState
    data class Showing(val words: List<String>) : RecoveryState
    data class Entering(val error: String? = null, val busy: Boolean = false) : RecoveryState
    data object Restored : RecoveryState
}
