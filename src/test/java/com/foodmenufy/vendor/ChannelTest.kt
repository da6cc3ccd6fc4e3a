/*
 * Tests MainActivity's channel methods under Robolectric, calling them as the Dart side would and
 * reading the answers from Answers. A launch intent with order o1 and alert a1 sets up the pending
 * ids. Activities the app starts are inspected and answered through the shadow activity. Cases
 * cover session storage, logout cleanup, pending ids, URL and settings intents, push opt-in and
 * opt-out, photo picks, QR saving and Google sign-in.
 */
package com.foodmenufy.vendor

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import channel.CallResult
import com.google.firebase.messaging.FirebaseMessaging
import features.PhotoPicker
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plugin.ChannelRecord
import java.io.File

/**
 * Records each answer in order. Errors keep only their code, as "error: code".
 */
class Answers : CallResult {
    val all = ArrayList<Any?>()

    override fun success(result: Any?) {
        all.add(result)
    }

    override fun error(code: String, message: String?, details: Any?) {
        all.add("error: $code")
    }

    override fun notImplemented() {
        all.add("notImplemented")
    }
}

// Calls the channel as the Dart side does and lets the main looper run.
fun MainActivity.call(method: String, vararg args: Pair<String, Any?>) = Answers().also {
    // With no args, mapOf gives an empty map, so every argument lookup returns null.
    channel.onMethodCall(ChannelRecord(method, mapOf(*args)), it)
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * Both ids come from the launch intent, which onCreate reads.
     */
    private val launch = Intent().putExtra("order_id", "o1").putExtra("alert_id", "a1")
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    private val activity = controller.get()
    private val shadow = shadowOf(activity)
    private val svg = "<svg/>".toByteArray()

    // Answers the activity that the app started for a result, as the system would.
    private fun answer(code: Int, data: Intent?): Intent {
        // Takes the next activity started for a result. The shadow then delivers the code and data
        // to onActivityResult with that request's code.
        val started = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(started, code, data)
        return started
    }

    @Test
    fun sessionIsKeptForItsApiBaseOnly() {
        // A successful saveSession answers null.
        assertEquals(listOf(null), activity.call("saveSession", "token" to "t1", "apiBase" to "a").all)
        assertEquals(listOf("t1"), activity.call("readSession", "apiBase" to "a").all)
        // A different apiBase gives null. The next line shows this read also dropped the saved
        // session, so a gets null too.
        assertEquals(listOf(null), activity.call("readSession", "apiBase" to "b").all)
        assertEquals(listOf(null), activity.call("readSession", "apiBase" to "a").all)
        // A missing token answers device_error.
        assertEquals(listOf("error: device_error"), activity.call("saveSession", "apiBase" to "a").all)
        // Unknown methods answer notImplemented.
        assertEquals(listOf("notImplemented"), activity.call("unknown").all)
    }

    @Test
    fun clearSessionDropsPendingIdsOnlyOnExplicitLogout() {
        activity.call("saveSession", "token" to "t1", "apiBase" to "a")
        // A cached photo shows whether clearSession empties the photo folder.
        val photo = File(PhotoPicker.folder(activity).apply { mkdirs() }, "p.jpg").apply { writeText("x") }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true)
        assertEquals(listOf(null), activity.call("clearSession").all)
        // Waiting on an empty task lets earlier work on the single-thread scope finish before the
        // files are checked.
        activity.scope.submit {}.get()
        assertFalse(photo.exists())
        // clearSession turns auto-init off and removes the stored token.
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled())
        assertNull(ChannelRecord(activity, 10).read())
        // Without explicitLogout, the pending ids stay.
        assertEquals(listOf("o1", "a1"), listOf(activity.pendingOrderId, activity.pendingAlertId))
        activity.call("clearSession", "explicitLogout" to true)
        // An explicit logout clears both ids and also removes the extras from the activity's
        // intent.
        assertEquals(listOf(null, null), listOf(activity.pendingOrderId, activity.pendingAlertId))
        assertFalse(activity.intent.hasExtra("order_id") || activity.intent.hasExtra("alert_id"))
    }

    @Test
    fun pendingOrderIsHandedOutOnceAndAlertUntilCleared() {
        // The order id is handed out once, then null.
        assertEquals(listOf("o1"), activity.call("pendingOrder").all)
        assertEquals(listOf(null), activity.call("pendingOrder").all)
        // newIntent delivers o2 through onNewIntent.
        controller.newIntent(Intent().putExtra("order_id", "o2"))
        assertEquals(listOf("o2"), activity.call("pendingOrder").all)
        // Clearing a different alert id leaves a1 pending; only the matching id clears it.
        activity.call("clearPendingAlert", "id" to "a0")
        assertEquals(listOf("a1"), activity.call("pendingAlert").all)
        activity.call("clearPendingAlert", "id" to "a1")
        assertEquals(listOf(null), activity.call("pendingAlert").all)
    }

    @Test
    fun openUrlOpensOnlyHttpsWithAHost() {
        // Plain http, an https URL with no host, and a missing url are each refused with
        // device_error and start nothing.
        for (url in listOf("http://a.example", "https:///menu", null)) {
            assertEquals(listOf("error: device_error"), activity.call("openUrl", "url" to url).all)
        }
        assertNull(shadow.nextStartedActivity)
        activity.call("openUrl", "url" to "https://a.example/menu")
        val view = shadow.nextStartedActivity
        // A valid https URL is opened with ACTION_VIEW on exactly that string.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://a.example/menu"), listOf(view.action, view.dataString))
    }

    @Test
    fun settingsOpenTheAppsNotificationSettings() {
        activity.call("notificationSettings")
        // vibration false selects the channel with sound and no vibration; with no argument, the
        // channel with both is selected.
        activity.call("notificationToneSettings", "vibration" to false)
        activity.call("notificationToneSettings")
        // Robolectric hands out the activity started last first.
        assertEquals(MainActivity.channelId(true, true), shadow.nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertEquals(MainActivity.channelId(true, false), shadow.nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        val app = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.action)
        // The app-level settings intent names the package.
        assertEquals("com.foodmenufy.vendor", app.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun pushOptInStatusAndOptOut() {
        val firebase = FirebaseMessaging.getInstance()
        // The library is present in the test build, so configured is true even before opting in.
        val off = mapOf("configured" to true, "opted_in" to false, "enabled" to false)
        assertEquals(listOf(off), activity.call("preparePush").all)
        // The token's value isn't fixed, so it is read back and the whole map is compared.
        val on = activity.call("enablePush").all.single() as Map<*, *>
        val token = on["token"] as String
        assertEquals(mapOf("configured" to true, "opted_in" to true, "enabled" to true, "token" to token), on)
        assertTrue(firebase.isAutoInitEnabled())
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        // The push calls created the channels, including the one with sound and no vibration.
        assertNotNull(notifications.getNotificationChannel(MainActivity.channelId(true, false)))
        // pushStatus repeats the same map, token included.
        assertEquals(listOf(on), activity.call("pushStatus").all)
        // Another backend's session deletes the token.
        activity.call("readSession", "apiBase" to "b")
        // Reading a session for another backend turns auto-init off, and the next status carries a
        // different token.
        assertFalse(firebase.isAutoInitEnabled())
        assertNotEquals(token, (activity.call("pushStatus").all.single() as Map<*, *>)["token"])
        val disabled = Answers()
        activity.channel.onMethodCall(ChannelRecord("disablePush", null), disabled)
        // disablePush answers later: nothing arrives until the main looper idles.
        assertTrue(disabled.all.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // The answer is the off status plus token_deleted true, and later statuses return to plain
        // off.
        assertEquals(listOf(off + ("token_deleted" to true)), disabled.all)
        assertEquals(listOf(off), activity.call("pushStatus").all)
    }

    @Test
    fun pickedPhotosAreSavedInTheCachesPhotoFolder() {
        // A 4x4 ARGB bitmap is saved as PNG to serve as the gallery file.
        val image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val source = File(activity.cacheDir, "in.png").apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Two gallery picks, without and with preserveAlpha, are each answered with the file's
        // Uri.
        val picks = listOf(false, true).map { alpha ->
            activity.call("pickItemPhoto", "preserveAlpha" to alpha).also {
                assertEquals(Intent.ACTION_GET_CONTENT, answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(source))).action)
            }
        }
        val camera = activity.call("pickItemPhoto", "source" to "camera")
        // The camera answer carries the bitmap under data and has no Uri.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(Activity.RESULT_OK, Intent().putExtra("data", image)).action)
        val cancelled = activity.call("pickItemPhoto")
        // A cancelled pick answers null rather than an error.
        answer(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), cancelled.all)
        val files = (picks + camera).map { File(it.all.single() as String) }
        // All three saved files sit in the cache's photo folder.
        assertEquals(List(3) { PhotoPicker.folder(activity) }, files.map { it.parentFile })
        // JPEG files start with FF D8, PNG files with 89 'P'.
        assertEquals(listOf(0xD8, 0x50, 0xD8), files.map { it.readBytes()[1].toInt() and 0xFF })
    }

    @Test
    fun qrArtworkIsWrittenWhereTheUserChose() {
        // Empty bytes, the name Menu.svg, and a missing name are each refused with device_error
        // before any picker opens.
        for (args in listOf(arrayOf("bytes" to ByteArray(0), "name" to "menu-2.svg"), arrayOf("bytes" to svg, "name" to "Menu.svg"), arrayOf("bytes" to svg))) {
            assertEquals(listOf("error: device_error"), activity.call("saveMenuQrArtwork", *args).all)
        }
        assertNull(shadow.nextStartedActivity)
        val save = activity.call("saveMenuQrArtwork", "bytes" to svg, "name" to "menu-2.svg")
        // A second save while one is pending answers busy.
        assertEquals(listOf("error: busy"), activity.call("saveMenuQrArtwork", "bytes" to svg, "name" to "menu-2.svg").all)
        val file = File(activity.cacheDir, "out.svg")
        // Answering the create-document activity with a file Uri makes the save write to that
        // file.
        val create = answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The picker asks to create an image/svg+xml document titled with the given name.
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "image/svg+xml", "menu-2.svg"), listOf(create.action, create.type, create.getStringExtra(Intent.EXTRA_TITLE)))
        assertEquals(listOf(true), save.all)
        // The file holds exactly the bytes passed in.
        assertArrayEquals(svg, file.readBytes())
        val next = activity.call("saveMenuQrArtwork", "bytes" to svg, "name" to "menu-3.svg")
        answer(Activity.RESULT_CANCELED, null)
        // A cancelled picker answers false.
        assertEquals(listOf(false), next.all)
    }

    @Test
    fun googleSignInNeedsAClientIdAndAnAccount() {
        val accounts = CredentialProviderPlayServicesImpl.accounts
        accounts.clear()
        // Without a clientId the call fails with sign_in_failed.
        assertEquals(listOf("error: sign_in_failed"), activity.call("googleSignIn").all)
        // With a client id but no accounts, sign-in still fails.
        assertEquals(listOf("error: sign_in_failed"), activity.call("googleSignIn", "clientId" to "c1").all)
        accounts.add("chef@a.example")
        // With one account, the answer is a token string.
        val token = activity.call("googleSignIn", "clientId" to "c1").all.single() as String
        accounts.clear()
        // The token's middle dot-separated part is URL-safe Base64 JSON, and its aud and email
        // claims are checked.
        val claims = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE)))
        assertEquals(listOf("c1", "chef@a.example"), listOf(claims["aud"], claims["email"]))
    }
}
