/*
 * Models a completable task whose fields are guarded by one lock. Listeners run on their own
 * executors after completion. complete stores the result and then flushes the queue. enqueue never
 * flushes, so an entry added after completion waits for the next flushListeners call.
 */
package tasks

import android.os.Handler
import android.os.Looper
import base.Checks
import java.util.concurrent.Executor

interface SuccessListener {
    fun onResult(obj: Any?)
}

interface TaskContinuation {
    fun then(task: PendingTask): Any?
}

interface CompletionListener {
    fun onComplete(task: PendingTask)
}

class CompletionEntry(val executor: Executor, val listener: CompletionListener)

class TaskExecutionException(cause: Throwable) : RuntimeException(cause)

object DefaultExecutors {
    /**
     * Each execution posts to a new Handler on the main looper, so the work runs on the main
     * thread.
     */
    val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }
}

// A task's outcome; every field is read and written under [lock].
class PendingTask {
    val lock = Any()
    var complete = false
    var canceled = false
    var exception: Exception? = null
    var result: Any? = null
    val listeners = ListenerQueue()

    inner class ListenerQueue {
        val entries = ArrayList<CompletionEntry>()

        fun enqueue(entry: CompletionEntry) = synchronized(lock) { entries.add(entry) }
    }

    /**
     * A canceled or failed task can be complete without being successful.
     */
    fun isSuccessful() = synchronized(lock) { complete && !canceled && exception == null }

    fun complete(value: Any?) {
        synchronized(lock) {
            // This throws when the task is already complete.
            Checks.checkState("Task is already complete", !complete)
            result = value
            complete = true
        }
        // The flush happens after the lock is released, so listeners run without it held.
        flushListeners()
    }

    // Hands every queued entry to its executor once, and only after the task is complete.
    fun flushListeners() {
        val ready = synchronized(lock) {
            if (!complete) return
            // Copying and clearing under the lock hands each entry out once, even if flushes
            // overlap.
            listeners.entries.toList().also { listeners.entries.clear() }
        }
        for (entry in ready) {
            entry.executor.execute { entry.listener.onComplete(this) }
        }
    }
}
