/*
 * Backup flow states: Creating and Restoring each carry an optional error text and a busy flag,
 * while Showing holds a link string.
 */
package app.lilac.app

// --- Backup flows. ----------------------------------------------------------------------------
sealed interface BackupState {
    data object Idle : BackupState
    data class Creating(val error: String? = null, val busy: Boolean = false) : BackupState
    data class Showing(val link: String) : BackupState
    data class Restoring(val error: String? = null, val busy: Boolean = false) : BackupState
    data object Restored : BackupState
}
