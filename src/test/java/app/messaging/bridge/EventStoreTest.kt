/*
 * Tests EventDatabase's cleanup drops, metrics reset and rescheduling through
 * TaskBridgeHandler.runDatabaseTask. The clock reads now, which starts at 10,000,000, and the
 * cleanup age is 600,000 ms.
 */
package app.messaging.bridge

import metrics.DropReason.MESSAGE_TOO_OLD
import metrics.MetricsSnapshot
import metrics.SourceDrops
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.EventDatabase

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private var now = 10_000_000L
    /**
     * The clock reads the mutable now, so advancing now moves the store's time.
     */
    private val store = EventDatabase(RuntimeEnvironment.getApplication(), { now }, EventDatabase.StoreConfig(600_000))

    @After
    fun close() = store.close()

    // Runs a branch as the transport's caller does.
    private fun run(kind: Int, target: Any) = TaskBridgeHandler(kind, target).runDatabaseTask()

    private fun addEvent(transport: String, ageMs: Long) =
        store.openDatabase().execSQL("INSERT INTO events VALUES (?, ?)", arrayOf<Any>(transport, now - ageMs))

    @Test
    fun cleanUpDeletesOldEventsAndCountsThemAsDrops() {
        // Three events are an hour old and one is a minute old. With a 10-minute age, kind 1
        // deletes the three and returns 3.
        listOf("a", "a", "b").forEach { addEvent(it, 3_600_000) }
        addEvent("b", 60_000)
        assertEquals(3, run(1, store))
        addEvent("a", 3_600_000)
        // Only the new hour-old event is deleted. The one-minute b event stays, which is the total
        // of 1 below.
        assertEquals(1, run(1, store))
        now += 5_000
        // Drops add up per source: a has 2 + 1 = 3 and b has 1, all under MESSAGE_TOO_OLD.
        val drops = listOf(SourceDrops("a", mapOf(MESSAGE_TOO_OLD to 3L)), SourceDrops("b", mapOf(MESSAGE_TOO_OLD to 1L)))
        val snapshot = run(0, store) as MetricsSnapshot
        // The window starts at the creation stamp 10,000,000. Entries are sorted, so the check
        // doesn't depend on row order.
        assertEquals(MetricsSnapshot(10_000_000L..now, drops, 1L, ""), snapshot.copy(entries = snapshot.entries.sortedBy { it.logSource }))
    }

    @Test
    fun metricsResetClearsDropsAndStampsTheUpload() {
        store.recordDrop(2, MESSAGE_TOO_OLD, "a")
        now += 1_000
        // Kind 2 with the holder clears the drops and stamps the upload at now. The next snapshot
        // therefore has window now..now, no entries and no events.
        run(2, MetricsStoreHolder(store))
        assertEquals(MetricsSnapshot(now..now, emptyList(), 0L, ""), run(0, store))
    }

    @Test
    fun rescheduleCallsTheSchedulerForEachTransportWithEvents() {
        listOf("a", "a", "b").forEach { addEvent(it, 0) }
        val calls = ArrayList<String>()
        // Each distinct transport is scheduled once with attempt 1 and force false, even though a
        // has two events.
        run(3, ContextRescheduler(store) { key, attempt, force -> calls.add("${key.name} $attempt $force") })
        assertEquals(listOf("a 1 false", "b 1 false"), calls.sorted())
    }
}
