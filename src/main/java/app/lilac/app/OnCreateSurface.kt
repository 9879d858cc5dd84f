package app.lilac.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.lilac.core.MailboxStore

/** The full-bleed background that every screen draws on. */
@Composable
internal fun OnCreateSurface(
    store: MailboxStore,
    activity: MainActivity,
    postStartedAt: Long,
) {
    // Fills the whole window so the canvas colour shows behind every screen, whatever its size.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = LilacTokens.canvas,
    ) {
        OnCreateContent(store, activity, postStartedAt)
    }
}
