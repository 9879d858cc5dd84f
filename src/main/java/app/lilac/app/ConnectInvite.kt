/*
 * Passes the raw invite text unchanged to MainActivity's connectWith and returns its result.
 */
package app.lilac.app

internal suspend fun MainActivity.connectInvite(raw: String) = connectWith(raw)
