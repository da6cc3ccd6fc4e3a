/*
 * Holds the state and Android calls behind the channel: push setup and status, Google sign-in,
 * photo picks and saving QR artwork. onCreate registers the activity with IntentRelay and copies
 * order and alert ids from the launch intent. onNewIntent does the same for later intents, and
 * onDestroy undoes the registration. preparePush creates notification channels on API 26 and later
 * and can record the opt-in before sendPushStatus reports it. Results of started activities come
 * back through onActivityResult, keyed by request code. scope is a single-thread executor that is
 * shut down with the activity.
 */
package com.foodmenufy.vendor

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import app.messaging.bridge.TaskBridgeHandler
import channel.CallResult
import com.google.firebase.messaging.FirebaseMessaging
import core.IntentRelay
import features.PhotoPicker
import plugin.ChannelRecord
import signin.CredentialCallback
import signin.CredentialConsumer
import java.util.concurrent.Executors

// The app's only activity: the Dart side draws the UI and calls [channel].
class MainActivity : Activity() {
    /**
     * The activity passes itself in, and ChannelTest sends every method call through this object's
     * onMethodCall.
     */
    val channel = TaskBridgeHandler(14, this)
    /**
     * Set from intent extras and left unchanged when an intent lacks them; ChannelTest shows that
     * pendingOrder hands the order id out once and then gives null.
     */
    var pendingOrderId: String? = null
    var pendingAlertId: String? = null
    /**
     * Holds the bytes to write and the call to answer while the document picker is open; request
     * code 702 answers it and clears it.
     */
    var pendingQrSave: Pair<ByteArray, CallResult>? = null
    val scope = Executors.newSingleThreadExecutor()
    val photoPicker = lazy { PhotoPicker(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // IntentRelay forwards handled push intents only to the instance registered here.
        IntentRelay.running = this
        takePendingIds(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent, so later reads of the
        // activity's intent see its extras.
        setIntent(intent)
        takePendingIds(intent)
    }

    override fun onDestroy() {
        // The relay is cleared only if it still points here, so a newer instance's registration
        // survives this one being destroyed.
        if (IntentRelay.running === this) {
            IntentRelay.running = null
        }
        // shutdown lets queued work finish but accepts no new work.
        scope.shutdown()
        super.onDestroy()
    }

    fun takePendingIds(intent: Intent) {
        // let keeps a previous id when the new intent lacks that extra.
        intent.getStringExtra("order_id")?.let { pendingOrderId = it }
        intent.getStringExtra("alert_id")?.let { pendingAlertId = it }
    }

    /**
     * Probes for the messaging class at runtime, so the status can report whether the library is
     * present.
     */
    fun hasFirebase() = try {
        Class.forName("com.google.firebase.messaging.FirebaseMessaging")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    fun preparePush(result: CallResult, enable: Boolean) {
        // Notification channels exist from API 26; creating an existing channel id again leaves
        // the user's settings for it alone, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Four channels cover each sound/vibration pair. For example, sound off with vibration
            // on gives orders_silent.
            for (sound in listOf(true, false)) {
                for (vibrate in listOf(true, false)) {
                    val channel = NotificationChannel(channelId(sound, vibrate), "Orders", NotificationManager.IMPORTANCE_HIGH)
                    channel.enableVibration(vibrate)
                    if (!sound) {
                        channel.setSound(null, null)
                    }
                    manager.createNotificationChannel(channel)
                }
            }
        }
        if (enable) {
            // With enable false, a stored opt-in is left as it is.
            ChannelRecord(this, 10).prefs!!.edit().putBoolean("push_enabled", true).apply()
            if (hasFirebase()) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true)
            }
        }
        sendPushStatus(result)
    }

    fun sendPushStatus(result: CallResult) {
        val optedIn = ChannelRecord(this, 10).prefs!!.getBoolean("push_enabled", false)
        // areNotificationsEnabled needs API 24, so on older devices notifications count as
        // allowed.
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
        val configured = hasFirebase()
        val status = hashMapOf<String, Any?>(
            "configured" to configured,
            "opted_in" to optedIn,
            "enabled" to (optedIn && allowed),
        )
        // The token is fetched only when the user opted in and the library is present; otherwise
        // the map has no token key.
        if (optedIn && configured) {
            // The push service answers with a Bundle that [channel] turns into the token.
            status["token"] = channel.then(FirebaseMessaging.getInstance().token())
        }
        result.success(status)
    }

    fun startGoogleSignIn(clientId: String, result: CallResult) {
        // A blank id answers sign_in_failed without starting the provider.
        if (clientId.isBlank()) {
            return result.error("sign_in_failed", "A Google client id is required.", null)
        }
        // CallbacksTest shows that kind 4 delivers its value to a CredentialCallback and kind 5 to
        // a CredentialConsumer, so success and failure reach different answers.
        CredentialProviderPlayServicesImpl(this).getCredential(
            clientId,
            TaskBridgeHandler(4, CredentialCallback { result.success(it) }),
            TaskBridgeHandler(5, CredentialConsumer { result.error("sign_in_failed", it.toString(), null) }),
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Photo picks use request 701. lazy creates the picker on first use.
        if (requestCode == PhotoPicker.REQUEST) {
            return photoPicker.value.onActivityResult(resultCode, data)
        }
        // Only request 702 is a QR save; other request codes are ignored.
        if (requestCode != 702) {
            return
        }
        // With no pending save there is nothing to answer. The save is cleared before writing, so
        // another save can start and this call is answered once.
        val (bytes, result) = pendingQrSave ?: return
        pendingQrSave = null
        val uri = data?.data
        // A cancelled picker answers false, not an error.
        if (resultCode != RESULT_OK || uri == null) {
            return result.success(false)
        }
        try {
            // If openOutputStream returns null, !! throws, and the catch turns that into
            // device_error like any write failure.
            contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            result.success(true)
        } catch (e: Exception) {
            result.error("device_error", "The QR artwork could not be saved.", null)
        }
    }

    companion object {
        /**
         * For example, sound true with vibrate false gives orders_no_vibration, and both true
         * gives orders.
         */
        fun channelId(sound: Boolean, vibrate: Boolean) =
            "orders" + (if (sound) "" else "_silent") + (if (vibrate) "" else "_no_vibration")
    }
}
