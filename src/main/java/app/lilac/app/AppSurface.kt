/*
 * Fills the screen with the canvas color and draws the app's content on it, passing the store,
 * activity and start time through unchanged.
 */
package app.lilac.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.lilac.core.MailboxStore

/** The full-bleed background that every screen draws on. */
@Composable
internal fun AppSurface(
    store: MailboxStore,
    activity: MainActivity,
    openStart: Long,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = LilacTokens.canvas,
    ) {
        // AppContent subtracts openStart from the elapsed-realtime clock to time how long the
        // mailbox took to open.
        AppContent(store, activity, openStart)
    }
}
