/*
 * Keeps transport events, per-source drop counters and the last metrics upload time in SQLite.
 * onCreate builds the version 1 schema and stamps the single state row with the clock. recordDrop
 * adds to a counter, inTransaction wraps work in a transaction, and withCursor closes cursors. The
 * clock and cleanup age are passed in, so tests can fix time.
 */
package store

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason

// The transport's event store, in the app's databases folder.
class EventDatabase(
    context: Context,
    val clock: Clock = Clock { System.currentTimeMillis() },
    val config: StoreConfig = StoreConfig(7 * 24 * 3600 * 1000L),
) : SQLiteOpenHelper(context, "events.db", null, 1) {
    fun interface Clock {
        fun now(): Long
    }

    // The default cleanUpAge equals seven days in milliseconds, 604,800,000.
    class StoreConfig(val cleanUpAge: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
        )
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        /**
         * The state row starts at creation time, so the first metrics window begins when the
         * database is first opened.
         */
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.now()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // writableDatabase opens the database and, on first use, creates it, which runs onCreate.
    fun openDatabase(): SQLiteDatabase = writableDatabase

    // Adds [count] to the source's counter for [reason], creating it at zero first.
    fun recordDrop(count: Int, reason: DropReason, logSource: String) {
        val database = openDatabase()
        // INSERT OR IGNORE keeps an existing counter through the (log_source, reason) primary key.
        // The UPDATE then adds to it, so drops of 2 and then 3 give 5.
        database.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", arrayOf(logSource, reason.name))
        database.execSQL(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf<Any>(count, logSource, reason.name),
        )
    }

    fun <T> inTransaction(query: (SQLiteDatabase) -> T): T {
        val database = openDatabase()
        database.beginTransaction()
        try {
            // setTransactionSuccessful runs only if query returns. If query throws, endTransaction
            // rolls the work back.
            return query(database).also { database.setTransactionSuccessful() }
        } finally {
            database.endTransaction()
        }
    }

    companion object {
        /**
         * use closes the cursor even when block throws.
         */
        fun <T> withCursor(cursor: Cursor, block: (Cursor) -> T): T = cursor.use(block)
    }
}
