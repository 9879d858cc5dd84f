package app.lilac.core

import android.content.Context
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import kotlinx.coroutines.tasks.await

/**
 * The Vault backed by Google's BlockStore — a small blob store tied to the device and account,
 * with an optional backup to Google's cloud. Values are stored and looked up by key.
 */
class BlockStoreVault(context: Context) : Vault {

    /**
     * The application context keeps the client from holding on to a shorter-lived context passed
     * in.
     */
    private val client: BlockstoreClient = Blockstore.getClient(context.applicationContext)

    /**
     * True only when the cloud backup can be end-to-end encrypted.
     */
    override suspend fun isSealedBackupAvailable(): Boolean =
        client.isEndToEndEncryptionAvailable.await()

    override suspend fun store(key: String, bytes: ByteArray) {
        val data = StoreBytesData.Builder()
            .setBytes(bytes)
            .setKey(key)
            // Let the blob ride BlockStore's own cloud backup.
            .setShouldBackupToCloud(true)
            .build()
        client.storeBytes(data).await()
    }

    override suspend fun load(key: String): ByteArray? {
        val request = RetrieveBytesRequest.Builder()
            .setKeys(listOf(key))
            .build()
        val response = client.retrieveBytes(request).await()
        // A key missing from the response map yields null, so callers cannot tell an absent key
        // from an empty result.
        return response.blockstoreDataMap[key]?.bytes
    }

    /**
     * Removes every key, not only those written through store.
     */
    override suspend fun wipe() {
        // Delete all of this app's BlockStore data.
        client.deleteBytes(DeleteBytesRequest.Builder().setDeleteAll(true).build()).await()
    }
}
