/*
 * Tests TaskBridgeHandler's callback roles under Robolectric. It turns a completed push-token task
 * into the token or an exception, relays intents, completes task sources, cancels futures on
 * completion, routes results by kind, replies to key events, and serves as a Container factory.
 * Each case builds the handler from a kind number and a target and checks what reaches the target.
 */
package app.messaging.bridge

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import base.KeyEventCallback
import com.foodmenufy.vendor.MainActivity
import core.TaskSourceHolder
import flow.SuccessHandler
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import runtime.Container
import signin.CredentialCallback
import signin.CredentialConsumer
import signin.ResultSink
import tasks.PendingTask
import tasks.TaskExecutionException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    // What `then` gives for a completed task set up by [setUp]: its value or what it threw.
    private fun outcome(setUp: PendingTask.() -> Unit): Any? {
        // The task starts with complete = true, so setUp only adds the result, the cancel or the
        // exception. The last case sets complete back to false.
        val task = PendingTask().apply { complete = true }.apply(setUp)
        return try {
            // Exceptions are returned rather than thrown, so each assertion can check type and
            // message.
            TaskBridgeHandler(0, null).then(task)
        } catch (e: Exception) {
            e
        }
    }

    private fun reply(vararg keys: Pair<String, String>): PendingTask.() -> Unit =
        { result = Bundle().apply { keys.forEach { putString(it.first, it.second) } } }

    @Test
    fun thenTurnsTheTokenReplyIntoTheIdOrAnError() {
        // registration_id wins over error when both are present.
        assertEquals("id", outcome(reply("registration_id" to "id", "error" to "X")))
        assertEquals("gone", outcome(reply("unregistered" to "gone")))
        // The error RST is reported as INSTANCE_ID_RESET, and other codes such as X become the
        // IOException message as they are.
        assertEquals("INSTANCE_ID_RESET", (outcome(reply("error" to "RST")) as IOException).message)
        assertEquals("X", (outcome(reply("error" to "X")) as IOException).message)
        // An empty Bundle and a null result both give SERVICE_NOT_AVAILABLE.
        assertEquals("SERVICE_NOT_AVAILABLE", (outcome(reply()) as IOException).message)
        assertEquals("SERVICE_NOT_AVAILABLE", (outcome {} as IOException).message)
        // A canceled task raises CancellationException. An IOException is rethrown as it is, any
        // other exception is wrapped in TaskExecutionException, and an incomplete task fails its
        // state check.
        assertTrue(outcome { canceled = true } is CancellationException)
        val io = IOException("io")
        assertSame(io, outcome { exception = io })
        val other = IllegalArgumentException()
        assertSame(other, (outcome { exception = other } as TaskExecutionException).cause)
        assertEquals("Task is not yet complete", (outcome { complete = false } as IllegalStateException).message)
    }

    @Test
    fun onCompleteRelaysIntentsCompletesSourcesAndCancelsFutures() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Kind 11 carries the intent. The order id reaches the running activity only after the
        // main looper idles.
        TaskBridgeHandler(11, Intent().putExtra("order_id", "o9")).onComplete(PendingTask())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("o9", activity.pendingOrderId)
        val holder = TaskSourceHolder()
        // Kind 12 completes the holder's task, so the task reports success.
        TaskBridgeHandler(12, holder).onComplete(PendingTask())
        assertTrue(holder.source.isSuccessful())
        val executor = Executors.newSingleThreadScheduledExecutor()
        // The latch makes sure the job is already running when the future is cancelled.
        val running = CountDownLatch(1)
        val interrupted = AtomicBoolean()
        val future = executor.schedule({
            running.countDown()
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                interrupted.set(true)
            }
        }, 0, TimeUnit.MILLISECONDS)
        running.await()
        // Kind 13 cancels the future when onComplete is called.
        TaskBridgeHandler(13, future).onComplete(PendingTask())
        executor.shutdown()
        // Waiting for termination lets the 300 ms sleep end before interrupted is checked.
        executor.awaitTermination(5, TimeUnit.SECONDS)
        assertTrue(future.isCancelled)
        // The future is cancelled but the running job is not interrupted, so its sleep runs to the
        // end.
        assertFalse(interrupted.get())
    }

    @Test
    fun onResultReachesTheReceiverOfItsKind() {
        val got = ArrayList<String>()
        // Kinds 4 and 5 reach the credential callbacks, 6 to 9 reach ResultSink and 3 reaches
        // SuccessHandler. The order in got shows that each call delivers before onResult returns.
        TaskBridgeHandler(4, CredentialCallback { got.add("callback $it") }).onResult(4)
        TaskBridgeHandler(5, CredentialConsumer { got.add("consumer $it") }).onResult(5)
        for (kind in 6..9) {
            TaskBridgeHandler(kind, ResultSink { got.add("sink $it") }).onResult(kind)
        }
        TaskBridgeHandler(3, SuccessHandler { got.add("handler $it") }).onResult(3)
        assertEquals(listOf("callback 4", "consumer 5", "sink 6", "sink 7", "sink 8", "sink 9", "handler 3"), got)
    }

    @Test
    fun keyEventRepliesRespondOnceEach() {
        val got = ArrayList<Boolean>()
        // An outer kind-0 handler wraps an inner one holding the KeyEventCallback.
        val reply = TaskBridgeHandler(0, TaskBridgeHandler(0, KeyEventCallback { got.add(it) }))
        // A missing handled flag and a null message both answer false. Each message gives exactly
        // one reply.
        for (message in listOf(JSONObject("{\"handled\":true}"), JSONObject("{\"handled\":false}"), JSONObject(), null)) {
            reply.onKeyEventHandled(message)
        }
        assertEquals(listOf(true, false, false, false), got)
    }

    @Test
    fun containerHandsOutEachFactorysTarget() {
        // Kind-0 handlers serve as factories that return their target, keyed by class in the map.
        val container = Container(mapOf(String::class.java to TaskBridgeHandler(0, "a"), Long::class.java to TaskBridgeHandler(0, 1L)))
        assertEquals(listOf("a", 1L), listOf(container.get(String::class.java), container.get(Long::class.java)))
    }
}
