package app.lilac.app

import android.util.Log
import app.lilac.core.BlockStoreVault
import app.lilac.core.InvalidPhrase
import app.lilac.core.MailboxStore
import app.lilac.core.RecoveryPhrase
import app.lilac.core.TinkIdentityFactory

/**
 * Restore from the recovery phrase: words → entropy → install this device's key from the
 * seed → re-init the live store.
 */
internal suspend fun MainActivity.submitRestore(text: String) {
    try {
        val entropy = RecoveryPhrase.toEntropy(RecoveryPhrase.split(text)) // throws InvalidPhrase on a bad phrase
        MailboxStore(BlockStoreVault(this), TinkIdentityFactory).installFromSeed(entropy)
        reinitAfterImport()
        // This is set only after the key is installed and the store is re-initialised.
        hasPhrase.value = true
        recoveryState.value = RecoveryState.Restored
    } catch (e: InvalidPhrase) {
        // Must come before the general catch. The phrase error's own message is shown while entry
        // stays open for a retry.
        recoveryState.value = RecoveryState.Entering(e.message)
    } catch (e: Exception) {
        Log.w("Lilac", "restore from phrase failed", e)
        recoveryState.value = RecoveryState.Entering("Couldn't restore: ${e.message?.take(80)}")
    }
}
