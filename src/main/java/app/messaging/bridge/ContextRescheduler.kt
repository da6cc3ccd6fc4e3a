package app.messaging.bridge

import store.EventDatabase
import transport.TransportKey

class MetricsStoreHolder(val store: EventDatabase)

// The scheduler is handed in by the transport's caller.
class ContextRescheduler(val store: EventDatabase, val scheduler: Scheduler) {
    fun interface Scheduler {
        fun schedule(key: TransportKey, attempt: Int, force: Boolean)
    }
}
