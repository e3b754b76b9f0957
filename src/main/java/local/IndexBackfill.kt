/*
 * Copies each remote_documents row that is absent from index_entries, or differs there, into
 * index_entries, and returns how many rows it copied.
 */
package local

class IndexBackfill(val persistence: SqlStore) {
    fun backfill(): Int {
        val stale = "SELECT path, contents FROM remote_documents EXCEPT SELECT path, contents FROM index_entries"
        // The count is taken before the insert, because afterwards the EXCEPT set is empty.
        val written = persistence.query("SELECT count(*) FROM ($stale)").cursor().use { it.moveToFirst(); it.getInt(0) }
        persistence.execute("INSERT OR REPLACE INTO index_entries $stale")
        return written
    }

    companion object {
        const val delayMillis = 60_000L
    }
}
