/*
 * Runs an opt-in foreground service that calls MailCheckWorker.checkOnce every POLL_MS on an IO
 * coroutine, sharing that worker's credentials and seen-id set. The on/off flag lives in the
 * "lilac" preferences: setEnabled writes it and then starts or stops the service, and
 * resumeIfEnabled starts it again from the stored flag. Each start command re-posts the ongoing
 * notification, and the looping flag stops repeated starts from launching a second poll loop.
 */
package app.lilac.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * "Instant delivery" mode: an opt-in, foreground service that polls the mailbox
 * every [POLL_MS] so a new letter appears within seconds of its arrival.
 *
 * This trades battery for immediacy, so it is opt-in (default OFF). When off,
 * Lilac relies on OS background scheduling ([MailCheckWorker]). While on, it
 * shows a quiet persistent chip stating what it does.
 */
class MailWatchService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; the IO dispatcher
     * keeps polling off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var looping = false

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Promotion runs on every start, because a service launched with startForegroundService has
     * only a short window to call startForeground before the system stops it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundCompat()
        if (!looping) {
            looping = true
            scope.launch {
                while (isActive) {
                    // The result is ignored, so a failed check simply waits for the next tick
                    // instead of backing off.
                    MailCheckWorker.checkOnce(applicationContext)
                    // The delay starts after each check finishes, so the real period is 8 seconds
                    // plus the time checkOnce takes.
                    delay(POLL_MS)
                }
            }
        }
        // Keep running until the user flips the toggle off.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends the loop at its next delay or isActive check.
        scope.cancel()
        looping = false
        super.onDestroy()
    }

    private fun startForegroundCompat() {
        ensureWatchChannel(this)

        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notif = NotificationCompat.Builder(this, WATCH_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("Instant delivery is on")
            .setContentText("Watching your mailbox so letters arrive right away.")
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pi)
            .build()

        // Android 14 and later require a foreground service type, here special use; older versions
        // pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, WATCH_NOTIF_ID, notif, type)
    }

    companion object {
        private const val KEY_INSTANT = "lilac_instant_v1"
        const val POLL_MS = 8_000L
        const val WATCH_CHANNEL_ID = "lilac-watch"
        const val WATCH_NOTIF_ID = 1002

        /**
         * Only the exact string "1" means on; any other stored value or a missing key reads as
         * off.
         */
        fun isEnabled(ctx: Context): Boolean =
            ctx.getSharedPreferences("lilac", Context.MODE_PRIVATE).getString(KEY_INSTANT, null) == "1"

        fun setEnabled(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("lilac", Context.MODE_PRIVATE)
                .edit().putString(KEY_INSTANT, if (on) "1" else "").apply()
            // The flag is saved before the start or stop, so resumeIfEnabled later follows the
            // same choice.
            if (on) start(ctx) else stop(ctx)
        }

        /** Starts the service if the user had it on. */
        fun resumeIfEnabled(ctx: Context) {
            if (isEnabled(ctx)) start(ctx)
        }

        private fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, MailWatchService::class.java))
        }

        private fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MailWatchService::class.java))
        }

        private fun ensureWatchChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            if (mgr.getNotificationChannel(WATCH_CHANNEL_ID) != null) return
            // Minimum importance keeps the ongoing chip silent and as unobtrusive as the system
            // allows.
            val ch = NotificationChannel(WATCH_CHANNEL_ID, "Instant delivery", NotificationManager.IMPORTANCE_MIN)
            ch.description = "The quiet chip shown while instant delivery is on."
            mgr.createNotificationChannel(ch)
        }
    }
}
