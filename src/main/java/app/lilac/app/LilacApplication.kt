package app.lilac.app

import android.app.Application
import androidx.work.Configuration

/** The app: hands WorkManager its configuration, so it starts on first use wherever it runs. */
class LilacApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
