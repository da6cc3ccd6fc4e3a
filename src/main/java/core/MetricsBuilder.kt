/*
 * Collects the fields of a metrics snapshot, relays push intents to the running activity, and
 * holds a pending task for callers to complete.
 */
package core

import android.content.Intent
import com.foodmenufy.vendor.MainActivity
import metrics.MetricsSnapshot
import metrics.SourceDrops
import tasks.PendingTask

class MetricsBuilder {
    var window: LongRange? = null
    var entries: MutableList<SourceDrops> = ArrayList()
    var totals: Long? = null
    var namespace = ""

    /**
     * toList copies the entries, so later additions to the builder don't change the snapshot.
     */
    fun build() = MetricsSnapshot(window, entries.toList(), totals, namespace)
}

// Hands handled push intents to the MainActivity that is running, if any.
object IntentRelay {
    var running: MainActivity? = null

    fun forward(intent: Intent) {
        val activity = running ?: return
        // takePendingIds writes activity fields, so it runs on the UI thread; nothing happens
        // while no activity is registered.
        activity.runOnUiThread { activity.takePendingIds(intent) }
    }
}

class TaskSourceHolder {
    val source = PendingTask()
}
