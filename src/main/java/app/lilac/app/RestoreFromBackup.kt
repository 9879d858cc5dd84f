package app.lilac.app

import android.util.Log

import app.lilac.core.BackupEnvelope
import app.lilac.core.BackupError
import app.lilac.core.BlockStoreVault
import app.lilac.core.MailboxStore
import app.lilac.core.TinkIdentityFactory

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decrypts the backup blob, installs the recovered seed and reinitialises the app from it. */
internal suspend fun MainActivity.restoreFromBackup(blob: String, passphrase: String) {
    try {
        val envelope = BackupEnvelope.decode(blob)
        // Decryption runs on Dispatchers.Default so its CPU work stays off the caller's thread.
        val entropy = withContext(Dispatchers.Default) {
            restoreEntropy(envelope, passphrase)
        }
        // Install the recovered seed into the vault, then reload the app state from it.
        MailboxStore(BlockStoreVault(this), TinkIdentityFactory).installFromSeed(entropy)
        reinitAfterImport()
        // Both flags change only after install and reinit succeed.
        hasPhrase.value = true
        backupState.value = BackupState.Restored
    } catch (e: BackupError) {
        // A BackupError's own message is shown; any other failure is logged and shown generically.
        backupState.value = BackupState.Restoring(e.message)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("Lilac", "restore from backup failed", e)
        backupState.value = BackupState.Restoring("That doesn't look like a Lilac backup.")
    }
}
