/*
 * Keeps string key-value pairs in the app-private "lilac" SharedPreferences file.
 */
package app.lilac.app

import android.content.Context
import android.content.SharedPreferences

import app.lilac.core.LocalStore

/** [LocalStore] backed by SharedPreferences — survives process death; kept on-device. */
class PrefsStore(context: Context) : LocalStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("lilac", Context.MODE_PRIVATE)
    /**
     * apply() writes to disk in the background, so put and remove return at once. A later get
     * still sees the change through the in-memory cache.
     */
    override fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun remove(key: String) = prefs.edit().remove(key).apply()
}
