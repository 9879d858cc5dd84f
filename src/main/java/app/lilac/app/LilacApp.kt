package app.lilac.app

import androidx.compose.runtime.Composable
import app.lilac.core.MailboxStore

/** The app's content, wrapped in the Lilac theme. */
@Composable
internal fun LilacApp(
    store: MailboxStore,
    activity: MainActivity,
    openStart: Long,
) {
    // Wraps the surface so every screen below draws inside the Lilac theme.
    LilacTheme { AppSurface(store, activity, openStart) }
}
