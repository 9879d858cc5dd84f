/*
 * Forwards the raw scanned text unchanged to MainActivity's sendTransfer and returns its result.
 */
package app.lilac.app

internal suspend fun MainActivity.sendScannedTransfer(raw: String) = sendTransfer(raw)
