package app.lilac.core

/** Thrown by [BackupCrypto]; carries a human message. */
class BackupError(message: String) : Exception(message)
