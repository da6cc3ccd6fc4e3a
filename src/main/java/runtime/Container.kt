/*
 * Resolves typed values through factories and builds a metrics snapshot from the drop table.
 * StoreCallback groups the cursor's rows by source. It then adds the window since the last metrics
 * upload and the number of stored events, and builds through MetricsBuilder.
 */
package runtime

import components.ValueFactory
import core.MetricsBuilder
import metrics.DropReason
import metrics.MetricsSnapshot
import metrics.SourceDrops
import android.database.Cursor
import android.database.DatabaseUtils
import store.EventDatabase

// Hands out each registered type's value through its factory.
class Container(private val factories: Map<Class<*>, ValueFactory>) {
    /**
     * Gives null for a type with no registered factory.
     */
    fun get(type: Class<*>): Any? = factories[type]?.getValue(this)
}

// Reads the log_event_dropped rows into a metrics snapshot; kind 3 is the only reader in use.
@Suppress("UNCHECKED_CAST")
class StoreCallback(
    val store: EventDatabase,
    val map: MutableMap<Any?, Any?>,
    val builder: MetricsBuilder,
    val kind: Int,
) : (Cursor) -> MetricsSnapshot {
    override fun invoke(cursor: Cursor): MetricsSnapshot {
        while (cursor.moveToNext()) {
            // Each row is (source, reason, count). One inner map per source gathers all of that
            // source's reasons into a single entry.
            val counts = map.getOrPut(cursor.getString(0)) { LinkedHashMap<DropReason, Long>() }
            (counts as MutableMap<DropReason, Long>)[DropReason.valueOf(cursor.getString(1))] = cursor.getLong(2)
        }
        for ((source, counts) in map) {
            builder.entries.add(SourceDrops(source as String, counts as Map<DropReason, Long>))
        }
        val database = store.openDatabase()
        // The window runs from the stored upload time to the clock's now. In EventStoreTest it is
        // 10,000,000..10,005,000 after the clock advances 5,000 ms.
        val since = DatabaseUtils.longForQuery(database, "SELECT last_metrics_upload_ms FROM global_log_event_state", null)
        builder.window = since..store.clock.now()
        // totals counts every row in events.
        builder.totals = DatabaseUtils.queryNumEntries(database, "events")
        return builder.build()
    }
}
