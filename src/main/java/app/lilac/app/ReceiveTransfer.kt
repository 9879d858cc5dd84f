package app.lilac.app

import android.util.Log
import app.lilac.core.BlockStoreVault
import app.lilac.core.HttpRelayApi
import app.lilac.core.MigrationBundle
import app.lilac.core.MigrationService
import app.lilac.core.TinkSealer
import app.lilac.core.TransferTicket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The new phone: create an ephemeral keyset and a relay box, show the transfer ticket
 * for the old phone, wait for the sealed migration bundle, open and import it, and re-init
 * the live store so the imported data appears.
 */
internal suspend fun MainActivity.receiveTransfer(relayUrl: String) {
    try {
        val identity = withContext(Dispatchers.Default) { generateEphemeral() } // keyset generation off the main thread
        val api = HttpRelayApi()
        val cap = api.createBox(relayUrl)
        val ticket = TransferTicket(relay = cap.relay, box = cap.box, pk = identity.publicKeysetJson)
        transferState.value = TransferState.Receiving(ticket.toLink(), "Waiting for your old phone\u2026")
        Log.d("Lilac", "transfer-ticket ${ticket.toLink()}")
        val sealer = TinkSealer(identity)

        // Poll the box every two seconds until a message opens as a migration bundle.
        var found: Pair<MigrationBundle, String>? = null
        while (found == null) {
            for (m in api.collect(cap.relay, cap.box, cap.token)) {
                // A message that fails to open or decode counts as not found, so it is skipped and
                // polling goes on.
                found = try {
                    MigrationBundle.decode(sealer.open(m.data)) to m.id
                } catch (e: Exception) {
                    null
                }
                // Stop at the first bundle. Later messages in this batch are left in the box and
                // are never acked.
                if (found != null) break
            }
            // The loop has no timeout. It ends only on a bundle, a thrown error or coroutine
            // cancellation.
            if (found == null) delay(2000)
        }
        val (bundle, msgId) = found

        MigrationService(BlockStoreVault(this), prefs).`import`(bundle)
        // The ack runs only after the import succeeds, so a failed import leaves the message in
        // the box.
        runCatching { api.ack(cap.relay, cap.box, cap.token, listOf(msgId)) } // a failed ack is ignored

        reinitAfterImport()
        transferState.value = TransferState.ReceiveDone
    } catch (e: CancellationException) {
        // Rethrow so that cancelling the coroutine is not shown as a failed move. This catch must
        // stay above the general Exception catch.
        throw e
    } catch (e: Exception) {
        Log.w("Lilac", "receive transfer failed", e)
        transferState.value = TransferState.Failed("Couldn't set up the move: ${e.message?.take(80)}")
    }
}
