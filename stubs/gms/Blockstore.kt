// Stand-in for Google Play services Block Store: the members BlockStoreVault calls, keeping the bytes in the
// app's own storage on this device. No cloud here, so end-to-end encrypted backup is never available.
package com.google.android.gms.auth.blockstore

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Blockstore {
    fun getClient(context: Context): BlockstoreClient = BlockstoreClient(context)
}

class BlockstoreClient internal constructor(context: Context) {
    private val prefs = context.getSharedPreferences("blockstore", Context.MODE_PRIVATE)

    val isEndToEndEncryptionAvailable: Task<Boolean> get() = Tasks.forResult(false)

    fun storeBytes(data: StoreBytesData): Task<Int> {
        prefs.edit().putString(data.key, Base64.encodeToString(data.bytes, Base64.NO_WRAP)).commit()
        return Tasks.forResult(data.bytes.size)
    }

    fun retrieveBytes(request: RetrieveBytesRequest): Task<RetrieveBytesResponse> {
        val found = request.keys.mapNotNull { key ->
            prefs.getString(key, null)?.let { key to RetrieveBytesResponse.BlockstoreData(Base64.decode(it, Base64.NO_WRAP)) }
        }
        return Tasks.forResult(RetrieveBytesResponse(found.toMap()))
    }

    fun deleteBytes(request: DeleteBytesRequest): Task<Boolean> {
        val editor = prefs.edit()
        if (request.deleteAll) editor.clear() else request.keys.forEach(editor::remove)
        return Tasks.forResult(editor.commit())
    }
}

class StoreBytesData private constructor(val bytes: ByteArray, val key: String) {
    class Builder {
        private var bytes = ByteArray(0)
        private var key = "com.google.android.gms.auth.blockstore.DEFAULT_BYTES_DATA_KEY"
        fun setBytes(bytes: ByteArray) = apply { this.bytes = bytes }
        fun setKey(key: String) = apply { this.key = key }
        /**
         * The flag is ignored here; in Play services it decides whether the bytes go to cloud
         * backup.
         */
        fun setShouldBackupToCloud(shouldBackupToCloud: Boolean) = this
        fun build() = StoreBytesData(bytes, key)
    }
}

class RetrieveBytesRequest private constructor(val keys: List<String>) {
    class Builder {
        private var keys = emptyList<String>()
        fun setKeys(keys: List<String>) = apply { this.keys = keys }
        fun build() = RetrieveBytesRequest(keys)
    }
}

class RetrieveBytesResponse(val blockstoreDataMap: Map<String, BlockstoreData>) {
    class BlockstoreData(val bytes: ByteArray)
}

class DeleteBytesRequest private constructor(val keys: List<String>, val deleteAll: Boolean) {
    class Builder {
        private var deleteAll = false
        fun setDeleteAll(deleteAll: Boolean) = apply { this.deleteAll = deleteAll }
        /**
         * Keys are always empty and there is no setKeys, unlike Play services, so only deleteAll
         * removes anything in this stub.
         */
        fun build() = DeleteBytesRequest(emptyList(), deleteAll)
    }
}
