/*
 * Runs one background mailbox check: paired relay credentials are read from the "lilac"
 * preferences, envelope ids are fetched, and they are compared with the ids stored by the previous
 * check. Any unseen id posts one fixed-text notification under a single id, so later alerts
 * replace it instead of stacking. The logic sits in the companion so the foreground watcher can
 * call checkOnce directly, sharing the same stored id set.
 */
package app.lilac.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.lilac.core.HttpRelayApi
import org.json.JSONObject

/**
 * Checks the mailbox in the background and raises ONE quiet notification when a
 * new letter is waiting. No identity, no sender, no count — just "new mail".
 * Tapping it opens Lilac.
 *
 * Already-seen envelope ids are remembered so we never double-notify.
 */
class MailCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * A failed fetch becomes retry so WorkManager reschedules it; missing or unreadable
     * credentials count as success, since retrying would not change them.
     */
    override suspend fun doWork(): Result {
        return if (checkOnce(applicationContext)) Result.success() else Result.retry()
    }

    companion object {
        private const val KEY_CREDS = "lilac_box_creds_v1"
        private const val KEY_NOTIFIED_IDS = "lilac_notified_ids_v1"
        const val CHANNEL_ID = "lilac-mail"
        const val NOTIF_ID = 1001
        const val UNIQUE_WORK = "lilac-mail-check"

        /** Returns false if the check could not complete (so WorkManager may retry). */
        suspend fun checkOnce(ctx: Context): Boolean {
            val prefs = ctx.getSharedPreferences("lilac", Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_CREDS, null) ?: return true // not paired yet: nothing to do
            // The stored value must be a JSON object with string fields relay, box and token; any
            // parse error or missing field ends quietly, as if unpaired.
            val creds = try {
                val o = JSONObject(raw)
                Triple(o.getString("relay"), o.getString("box"), o.getString("token"))
            } catch (_: Exception) {
                return true
            }

            // Relay errors return false before the stored ids are touched, so the next successful
            // check still treats these letters as new.
            val ids: List<String> = try {
                HttpRelayApi().collect(creds.first, creds.second, creds.third).map { it.id }
            } catch (_: Exception) {
                return false
            }

            // An empty or absent value splits into one blank entry, which the filter drops.
            val notified = prefs.getString(KEY_NOTIFIED_IDS, "")
                ?.split(",")?.filter { it.isNotBlank() }?.toSet() ?: emptySet()

            // With stored {a,b} and fetched [b,c], c is unseen and one notification is raised;
            // fetching [] or [a] raises none.
            val hasNew = ids.any { it !in notified }
            if (hasNew) raiseNewMailNotification(ctx)

            // Remember everything we have seen so the next check only alerts on truly new ids.
            prefs.edit().putString(KEY_NOTIFIED_IDS, ids.joinToString(",")).apply()
            // The stored set is replaced by this fetch alone, so ids gone from the mailbox are
            // forgotten and an empty fetch clears it.
            return true
        }

        fun raiseNewMailNotification(ctx: Context) {
            // Without the Android 13 notification grant this returns silently, yet checkOnce still
            // records the ids as seen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return
            ensureChannel(ctx)

            val open = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pi = PendingIntent.getActivity(
                ctx, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("New mail in Lilac")
                .setContentText("Open Lilac to read it.")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, notif)
        }

        fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
            val ch = NotificationChannel(CHANNEL_ID, "New mail", NotificationManager.IMPORTANCE_DEFAULT)
            ch.description = "Tells you when a new letter is waiting."
            mgr.createNotificationChannel(ch)
        }
    }
}
