package bundles

import auth.User
import local.SqlStore
import mutation.MutationBatch

class TaskBundle(val connection: Any, val function: Any, val queue: Any) {
    /** As a mutation queue (store, user, index manager): the user's batches in batch order. */
    fun allMutationBatches(): ArrayList<MutationBatch> {
        // Sorted by batch_id, so batches come out ascending whatever the row order.
        val batches = sortedMapOf<Int, HashMap<String, String?>>()
        (connection as SqlStore).query("SELECT batch_id, path, value FROM mutation_queues WHERE uid = ?", (function as User).uid)
            .forEachRow { batches.getOrPut(it.getInt(0)) { HashMap() }[it.getString(1)] = it.getString(2) }
        // connection must be a SqlStore and function a User, or the casts throw.
        return batches.mapTo(ArrayList()) { MutationBatch(it.key, it.value) }
    }
}

class CallContext(val info: Any?)
