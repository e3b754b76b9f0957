/*
 * Wraps an SQLiteDatabase. On first open it creates five tables and records a BUILD_OVERLAYS row,
 * and from then on it runs parameterized queries, statements and transactions for the per-user
 * stores it hands out. A Query runs only when cursor is called, and each call issues a fresh
 * rawQuery.
 */
package local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import auth.User
import bundles.TaskBundle
import java.util.function.Consumer
import java.util.function.Supplier

class SqlStore(val db: SQLiteDatabase) {
    val remoteDocuments = RemoteDocuments(this)

    init {
        // A version of 0 means the tables are missing, and setting version 1 stops them from being
        // created again.
        if (db.version == 0) {
            for (table in listOf("data_migrations (migration_name)", "mutation_queues (uid, batch_id, path, value)",
                "remote_documents (path PRIMARY KEY, contents)", "document_overlays (uid, path, overlay, PRIMARY KEY (uid, path))",
                "index_entries (path PRIMARY KEY, contents)")) db.execSQL("CREATE TABLE $table")
            execute("INSERT INTO data_migrations VALUES (?)", "BUILD_OVERLAYS")
            db.version = 1
        }
    }

    inner class Query(val sql: String, val args: Array<out String>) {
        fun cursor(): Cursor = db.rawQuery(sql, args)

        /**
         * Starts before the first row so that the consumer sees every row, and closes the cursor
         * even if the consumer throws.
         */
        fun forEachRow(consumer: Consumer<Cursor>) = cursor().use { while (it.moveToNext()) consumer.accept(it) }
    }

    fun query(sql: String, vararg args: String) = Query(sql, args)

    fun execute(sql: String, vararg args: Any?) = db.execSQL(sql, args)

    fun runTransaction(action: String, body: Runnable) = runTransaction(action, Supplier { body.run() })

    /**
     * Commits only when body returns normally. If body throws, setTransactionSuccessful is
     * skipped, so endTransaction rolls back and the exception propagates.
     */
    fun <T> runTransaction(action: String, body: Supplier<T>): T {
        db.beginTransaction()
        try {
            return body.get().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    fun getMutationQueue(user: User, indexManager: IndexBackfill) = TaskBundle(this, user, indexManager)

    fun getIndexManager(user: User) = IndexBackfill(this)

    fun getDocumentOverlayCache(user: User) = OverlayCache(this, user)
}

class RemoteDocuments(val store: SqlStore) {
    /**
     * Maps each key to its contents, or to null when no row exists for it. A key that is not a
     * String throws ClassCastException.
     */
    fun getAll(keys: Collection<Any?>) = keys.associate { key ->
        key as String to store.query("SELECT contents FROM remote_documents WHERE path = ?", key)
            .cursor().use { if (it.moveToFirst()) it.getString(0) else null }
    }
}

class OverlayCache(val store: SqlStore, val user: User) {
    fun saveOverlays(overlays: Map<String, String?>) {
        for ((path, overlay) in overlays) {
            // INSERT OR REPLACE on the (uid, path) key keeps one overlay per user and path, and
            // the later write wins.
            store.execute("INSERT OR REPLACE INTO document_overlays VALUES (?, ?, ?)", user.uid, path, overlay)
        }
    }
}

class RowHandler(val target: Array<Boolean>, val kind: Int): Consumer<Cursor> {
    override fun accept(row: Cursor) {
        // Sets target[0] only when it sees this name and never clears it.
        if (row.getString(0) == "BUILD_OVERLAYS") target[0] = true
    }
}
