package app.lilac.app

import app.lilac.core.AndroidBackupCrypto
import app.lilac.core.BackupEnvelope

/** Opens a backup envelope with its passphrase, giving back the entropy it holds. */
internal fun restoreEntropy(env: BackupEnvelope, passphrase: String): ByteArray =
    AndroidBackupCrypto.open(env, passphrase)
