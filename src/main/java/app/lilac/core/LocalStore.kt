package app.lilac.core

/**
 * A small persistent key-value store for app state.
 *
 * Values are strings.
 */
interface LocalStore {
    /**
     * Returns null when nothing is stored under key.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
