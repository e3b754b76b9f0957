/*
 * Keeps only the maxDocuments rows of remote_documents with the highest rowid. For example, with
 * rows inserted as c, a, b and maxDocuments 2, row c is deleted.
 */
package local

class GarbageCollector(val persistence: SqlStore) {
    fun collect(params: GcParams) = persistence.execute("DELETE FROM remote_documents WHERE rowid NOT IN " +
        "(SELECT rowid FROM remote_documents ORDER BY rowid DESC LIMIT ?)", params.maxDocuments)
}

class GcParams(val maxDocuments: Int) {
    companion object {
        const val delayMillis = 300_000L
    }
}
