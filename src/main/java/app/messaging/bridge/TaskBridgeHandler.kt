/*
 * Implements one callback object whose behavior depends on an integer kind and a target object. It
 * covers several roles: a continuation that turns a token task's response bundle into a string,
 * completion listeners, event-store database work, credential and key-event result forwarding, a
 * method-channel handler for the main activity, and a gzip JSON upload over HTTP. Most overrides
 * switch on kind and cast target to the type that branch expects, so each instance must be built
 * with a kind and target that match the callback it is registered as. The only state an instance
 * carries is those two constructor values; the method-channel handler reads and writes fields on
 * the activity and its preferences. In the disablePush branch, the handler creates a second
 * instance with kind 16 and enqueues it as a completion listener on the token-deletion task, which
 * later answers the same channel result.
 */
package app.messaging.bridge

import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import async.Launcher
import backend.SendResult
import backend.UploadBackend
import base.Checks
import base.KeyEventCallback
import channel.CallResult
import com.foodmenufy.vendor.MainActivity
import com.google.firebase.messaging.FirebaseMessaging
import components.ValueFactory
import core.IntentRelay
import core.MetricsBuilder
import core.TaskSourceHolder
import encoding.EncodingFailure
import features.ClearSessionJob
import flow.SuccessHandler
import json.JsonWriterContext
import logging.TransportLog
import metrics.DropReason
import metrics.MetricsSnapshot
import payload.UploadReply
import plugin.CallHandler
import plugin.ChannelRecord
import plugin.MessageReply
import runtime.Container
import runtime.StoreCallback
import signin.CredentialCallback
import signin.CredentialConsumer
import signin.ResultSink
import store.EventDatabase
import support.StoreQuery
import support.UploadRequest
import sync.GuardedTask
import tasks.CompletionEntry
import tasks.CompletionListener
import tasks.DefaultExecutors
import tasks.PendingTask
import tasks.SuccessListener
import tasks.TaskContinuation
import tasks.TaskExecutionException
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledFuture
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONException
import org.json.JSONObject

// Shared callback object: [kind] selects which variant of each callback runs,
// and [target] is the object that variant acts on.
class TaskBridgeHandler(
    val kind: Int,
    val target: Any?,
) : GuardedTask,
    SuccessListener,
    TaskContinuation,
    CompletionListener,
    MessageReply,
    CallHandler,
    ValueFactory {

    // Turns a finished token task into the registration id or the matching error.
    @Throws(IOException::class)
    override fun then(task: PendingTask): Any? {
        // Reads complete, canceled, exception and result under the task's lock so they form one
        // consistent snapshot; checkState throws if this runs before the task has finished.
        val value = synchronized(task.lock) {
            Checks.checkState("Task is not yet complete", task.complete)
            if (task.canceled) {
                throw CancellationException("Task is already canceled.")
            }
            // An IOException from the task is rethrown unchanged so callers keep the IO error
            // type, while any other failure is wrapped in TaskExecutionException.
            val failure = task.exception
            if (failure is IOException) {
                throw failure
            }
            if (failure != null) {
                throw TaskExecutionException(failure)
            }
            task.result
        }
        // A null result becomes SERVICE_NOT_AVAILABLE. The keys are checked in the order
        // registration_id, unregistered, error, so a bundle that carries both registration_id and
        // error still returns the id.
        val bundle = value as Bundle? ?: throw IOException("SERVICE_NOT_AVAILABLE")
        val registrationId = bundle.getString("registration_id")
        if (registrationId != null) {
            return registrationId
        }
        val unregistered = bundle.getString("unregistered")
        if (unregistered != null) {
            return unregistered
        }
        val error = bundle.getString("error")
        // An error of RST maps to INSTANCE_ID_RESET; any other non-null error string becomes the
        // IOException message as is, e.g. error "X" throws IOException("X").
        if ("RST" == error) {
            throw IOException("INSTANCE_ID_RESET")
        }
        if (error != null) {
            throw IOException(error)
        }
        // Reached only when the bundle has none of the three keys; the new Throwable attaches a
        // stack trace to the warning.
        Log.w("FirebaseMessaging", "Unexpected response: " + bundle, Throwable())
        throw IOException("SERVICE_NOT_AVAILABLE")
    }

    /**
     * Kinds 11, 12 and 13 forward an intent, complete a task source, or cancel a future; any other
     * kind treats target as a CallResult and reports push status.
     */
    override fun onComplete(task: PendingTask) {
        when (kind) {
            11 -> IntentRelay.forward(target as Intent)
            12 -> (target as TaskSourceHolder).source.complete(null)
            // Passing false means a future that is already running is not interrupted.
            13 -> (target as ScheduledFuture<*>).cancel(false)
            else -> {
                // The map always reports opted_in and enabled as false; only token_deleted follows
                // the task, e.g. a failed deleteToken yields token_deleted=false.
                val status = mapOf(
                    "configured" to true,
                    "opted_in" to false,
                    "enabled" to false,
                    "token_deleted" to task.isSuccessful(),
                )
                (target as CallResult).success(status)
            }
        }
    }

    /**
     * Branches 0 to 2 each wrap their statements in one transaction, so any exception that skips
     * setTransactionSuccessful makes endTransaction roll back all of that branch's work.
     */
    override fun runDatabaseTask(): Any? {
        when (kind) {
            0 -> {
                val eventStore = target as EventDatabase
                // The builder starts with an empty entries list and an empty namespace;
                // StoreCallback fills it, together with the map, while it walks the dropped-event
                // rows.
                val builder = MetricsBuilder()
                builder.window = null
                builder.entries = ArrayList()
                builder.totals = null
                builder.namespace = ""
                val map = HashMap<Any?, Any?>()
                val database = eventStore.openDatabase()
                database.beginTransaction()
                val metrics: MetricsSnapshot
                try {
                    // withCursor applies StoreCallback to the cursor over the dropped-event
                    // counts, and its return value becomes the snapshot.
                    metrics = EventDatabase.withCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>(),
                        ),
                        StoreCallback(eventStore, map, builder, 3),
                    )
                    // Marks success only after the read has finished; endTransaction in finally
                    // then commits, or rolls back if the read threw.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            1 -> {
                val eventStore = target as EventDatabase
                // Expiry cutoff: with now 10,000,000 and cleanUpAge 3,600,000 the cutoff is
                // 6,400,000, so rows with timestamp_ms below it count as too old.
                val cutoff = eventStore.clock.now() - eventStore.config.cleanUpAge
                val database = eventStore.openDatabase()
                database.beginTransaction()
                try {
                    val args = arrayOf(cutoff.toString())
                    // Counts are grouped per transport before deletion so each transport's drop is
                    // recorded with MESSAGE_TOO_OLD; both queries use the same args and comparison
                    // inside one transaction.
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args,
                    )
                    try {
                        while (cursor.moveToNext()) {
                            eventStore.recordDrop(cursor.getInt(0), DropReason.MESSAGE_TOO_OLD, cursor.getString(1))
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if recordDrop throws.
                        cursor.close()
                    }
                    // Deletes with the same predicate as the count query and returns the number of
                    // deleted rows.
                    val deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    return deleted
                } finally {
                    database.endTransaction()
                }
            }
            2 -> {
                val holder = target as MetricsStoreHolder
                val eventStore = holder.store
                val database = eventStore.openDatabase()
                database.beginTransaction()
                try {
                    // Clearing the counters and stamping last_metrics_upload_ms share one
                    // transaction, so neither change is kept without the other.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.clock.now(),
                    ).execute()
                    database.setTransactionSuccessful()
                    return null
                } finally {
                    database.endTransaction()
                }
            }
            else -> {
                // Loads contexts through StoreQuery(2) inside a store transaction, then passes
                // each one to the scheduler with 1 and false.
                val rescheduler = target as ContextRescheduler
                val contexts = rescheduler.store.inTransaction(StoreQuery(2))
                for (context in contexts) {
                    rescheduler.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * A null payload or malformed JSON leaves handled false, so the key event is reported as
     * unhandled; a JSONException is only logged.
     */
    override fun onKeyEventHandled(obj: Any?) {
        var handled = false
        if (obj != null) {
            try {
                handled = (obj as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e)
            }
        }
        ((target as TaskBridgeHandler).target as KeyEventCallback).respond(handled)
    }

    /**
     * Kinds 4 and 5 go to the credential result and error handlers, kinds 6 to 9 share the
     * ResultSink path, and any other kind goes to a SuccessHandler.
     */
    override fun onResult(obj: Any?) {
        when (kind) {
            4 -> CredentialProviderPlayServicesImpl.onCredentialResult(target as CredentialCallback, obj)
            5 -> CredentialProviderPlayServicesImpl.onCredentialError(target as CredentialConsumer, obj)
            6, 7, 8, 9 -> (target as ResultSink).accept(obj)
            else -> (target as SuccessHandler).handle(obj)
        }
    }

    /**
     * Returns target unchanged and ignores the container, so the instance acts as a constant
     * factory.
     */
    override fun getValue(container: Container): Any? = target

    /**
     * All branches share one try, so any exception, including a failed requirement or a null
     * argument hit by !!, is answered as the generic device_error.
     */
    override fun onMethodCall(call: ChannelRecord, result: CallResult) {
        val target = target as MainActivity
        try {
            // A fresh ChannelRecord is built from the activity on each call; its prefs hold the
            // stored api value and the push_enabled flag.
            val session = ChannelRecord(target, 10)
            val prefs = session.prefs as SharedPreferences
            when (call.method) {
                "readSession" -> {
                    // A session saved for a different API base is discarded: for a stored value A
                    // and an apiBase argument B, the session is cleared, any Firebase token is
                    // deleted and null is returned. If both values are null they compare equal and
                    // the session is read.
                    if (prefs.getString("api", null) != call.argument<Any>("apiBase")) {
                        session.clear()
                        if (target.hasFirebase()) {
                            FirebaseMessaging.getInstance().setAutoInitEnabled(false)
                            FirebaseMessaging.getInstance().deleteToken()
                        }
                        result.success(null)
                    } else {
                        result.success(session.read())
                    }
                }

                "saveSession" -> {
                    // The !! makes a missing token or apiBase throw, which the outer catch turns
                    // into device_error.
                    session.save(
                        call.argument<String>("token")!!,
                        call.argument<String>("apiBase")!!,
                    )
                    result.success(null)
                }

                "clearSession" -> {
                    session.clear()
                    // Only an explicit logout drops the pending order and alert ids and their
                    // intent extras; any other clear keeps them.
                    if (call.argument<Boolean?>("explicitLogout") == true) {
                        target.pendingOrderId = null
                        target.pendingAlertId = null
                        target.getIntent()?.removeExtra("order_id")
                        target.getIntent()?.removeExtra("alert_id")
                    }
                    (target.getSystemService("notification") as NotificationManager).cancelAll()
                    if (target.hasFirebase()) {
                        FirebaseMessaging.getInstance().setAutoInitEnabled(false)
                        FirebaseMessaging.getInstance().deleteToken()
                    }
                    // ClearSessionJob is launched on the activity's scope, and the result is
                    // answered right away without waiting for it.
                    Launcher.launch(target.scope, ClearSessionJob(target, null))
                    result.success(null)
                }

                "preparePush" -> target.preparePush(result, false)
                "enablePush" -> target.preparePush(result, true)
                "pushStatus" -> target.sendPushStatus(result)
                "disablePush" -> {
                    // The flag is written with apply before any token work, so it is saved even if
                    // a later step throws.
                    prefs.edit().putBoolean("push_enabled", false).apply()
                    (target.getSystemService("notification") as NotificationManager).cancelAll()
                    if (target.hasFirebase()) {
                        FirebaseMessaging.getInstance().setAutoInitEnabled(false)
                        val task = FirebaseMessaging.getInstance().deleteToken()
                        // Kind 16 falls to the else branch of onComplete, which answers this
                        // result with the status map once deletion finishes.
                        val listener = TaskBridgeHandler(16, result)
                        // Reports the status map once the token task finishes, on the main thread.
                        task.listeners.enqueue(CompletionEntry(DefaultExecutors.mainThread, listener))
                        task.flushListeners()
                    } else {
                        // Without Firebase the map has no token_deleted entry, unlike the map sent
                        // from onComplete.
                        result.success(
                            mapOf(
                                "configured" to false,
                                "opted_in" to false,
                                "enabled" to false,
                            ),
                        )
                    }
                }

                "notificationSettings" -> {
                    target.startActivity(
                        Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra(
                            "android.provider.extra.APP_PACKAGE",
                            target.getPackageName(),
                        ),
                    )
                    result.success(null)
                }

                "notificationToneSettings" -> {
                    // Per-channel settings are opened only on Android O and above; older versions
                    // receive an unsupported error.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Only an explicit false disables vibration, so a missing argument and
                        // true both give true.
                        val vibrate = call.argument<Boolean?>("vibration") != false
                        target.startActivity(
                            Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra(
                                "android.provider.extra.APP_PACKAGE",
                                target.getPackageName(),
                            )
                                .putExtra(
                                    "android.provider.extra.CHANNEL_ID",
                                    MainActivity.channelId(true, vibrate),
                                ),
                        )
                        result.success(null)
                    } else {
                        result.error(
                            "unsupported",
                            "This Android version uses the default system notification sound.",
                            null,
                        )
                    }
                }

                "googleSignIn" -> target.startGoogleSignIn(call.argument<String>("clientId") ?: "", result)
                "openUrl" -> {
                    // Only https URLs with a non-blank host are opened; any other URL, or a
                    // missing url argument, ends as device_error.
                    val uri = Uri.parse(call.argument<String>("url")!!)
                    if (uri.getScheme() != "https" || uri.getHost() == null ||
                        uri.getHost()!!.isBlank()
                    ) {
                        throw IllegalArgumentException("Failed requirement.")
                    }
                    target.startActivity(Intent("android.intent.action.VIEW", uri))
                    result.success(null)
                }

                "pickItemPhoto" -> {
                    // The picker receives the result and answers it itself, so this branch does
                    // not call result.
                    target.photoPicker.value
                        .pick(
                            call.argument<String>("source"),
                            result,
                            call.argument<Boolean?>("preserveAlpha") == true,
                        )
                }

                "saveMenuQrArtwork" -> {
                    // Both arguments are required. Bytes must be non-empty and at most 8388608
                    // long, and the name must fully match lowercase letters, digits and hyphens
                    // followed by .svg, e.g. menu-qr-1.svg passes while Menu.svg or a.png fails.
                    val bytes = call.argument<ByteArray>("bytes")
                        ?: throw IllegalArgumentException("Required value was null.")
                    val name = call.argument<String>("name")
                        ?: throw IllegalArgumentException("Required value was null.")
                    if (bytes.isEmpty() || bytes.size > 8388608 || !Pattern.compile(
                            "[a-z0-9-]+\\.svg",
                        ).matcher(name).matches()
                    ) {
                        throw IllegalArgumentException("Failed requirement.")
                    }
                    // Only one save can be open at a time: pendingQrSave holds the bytes and
                    // result until the document picker returns under request code 702, and a
                    // second call made while it is set gets busy.
                    if (target.pendingQrSave != null) {
                        result.error("busy", "A QR save is already open.", null)
                    } else {
                        target.pendingQrSave = Pair(bytes, result)
                        try {
                            val intent = Intent("android.intent.action.CREATE_DOCUMENT")
                            intent.addCategory("android.intent.category.OPENABLE")
                            intent.setType("image/svg+xml")
                            intent.putExtra("android.intent.extra.TITLE", name)
                            target.startActivityForResult(intent, 702)
                        } catch (exception: Exception) {
                            // Clears the slot if launching fails so later saves are not blocked,
                            // then rethrows so the outer catch answers device_error.
                            target.pendingQrSave = null
                            throw exception
                        }
                    }
                }

                "clearPendingAlert" -> {
                    // Clears only when the id matches the current pending alert, so a stale id
                    // leaves a newer alert in place; the result is success either way.
                    if (call.argument<Any?>("id") == target.pendingAlertId) {
                        target.pendingAlertId = null
                        target.getIntent()?.removeExtra("alert_id")
                    }
                    result.success(null)
                }

                "pendingAlert" -> result.success(target.pendingAlertId)
                "pendingOrder" -> {
                    // Read-once: the order id is returned and then cleared, so a second call gets
                    // null.
                    result.success(target.pendingOrderId)
                    target.pendingOrderId = null
                }

                else -> result.notImplemented()
            }
        } catch (exception: Exception) {
            // A single generic error covers every failure, so the caller cannot tell which step
            // threw.
            result.error(
                "device_error",
                "This device action could not be completed. Please try again.",
                null,
            )
        }
    }

    // Posts the gzip-compressed JSON batch; open failures map to 500, encoding failures to 400.
    @Throws(IOException::class)
    fun sendRequest(request: UploadRequest): SendResult {
        val backend = target as UploadBackend
        val tag = TransportLog.tag("CctTransportBackend")
        val loggable = Log.isLoggable(tag, Log.INFO)
        val url = request.url
        if (loggable) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the backend.
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(backend.readTimeout)
        connection.setDoOutput(true)
        // Redirects are not followed automatically; 301, 302 and 307 are returned with their
        // Location so the caller can decide what to do.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The body is gzipped as it is written, and leaving both use blocks closes the streams
            // before the response code is read.
            connection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val config = backend.encoder.config
                    val writerContext = JsonWriterContext(
                        BufferedWriter(OutputStreamWriter(stream)),
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues,
                    )
                    // The JSON is encoded with the backend encoder's object encoders, value
                    // encoders, fallback encoder and null-handling setting.
                    writerContext.add(request.body)
                    // finish and flush push every buffered character into the gzip stream before
                    // it is closed.
                    writerContext.finish()
                    writerContext.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException, so they
            // must be caught first to map to 500 instead of 400.
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return SendResult(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return SendResult(500, null, 0L)
        } catch (e: EncodingFailure) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResult(400, null, 0L)
        } catch (e: IOException) {
            // Any other IOException while writing, not only an encoding error, is reported as 400.
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResult(400, null, 0L)
        }
        // getResponseCode sends the request and waits for the status, bounded by the read timeout.
        val responseCode = connection.getResponseCode()
        val statusTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        TransportLog.debug(
            "CctTransportBackend",
            "Content-Encoding: %s",
            connection.getHeaderField("Content-Encoding"),
        )
        // A code that is neither a redirect nor 200 returns at once with no body parsed, no
        // redirect URL and a wait of 0.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return SendResult(responseCode, null, 0L)
            }
            connection.getInputStream().use { inputStream ->
                val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use {
                    // The reply's nextRequestWaitMillis is returned as the wait, e.g. a reply of
                    // 60000 yields SendResult(200, null, 60000).
                    val nextRequestMillis =
                        UploadReply.parse(BufferedReader(InputStreamReader(it))).nextRequestWaitMillis
                    return SendResult(responseCode, null, nextRequestMillis)
                }
            }
        }
        // For 301, 302 or 307 the Location header becomes the redirect URL, and the wait is 0.
        val location = connection.getHeaderField("Location")
        return SendResult(responseCode, URL(location), 0L)
    }
}
