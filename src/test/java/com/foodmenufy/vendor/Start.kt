/*
 * Runs MainActivity under Robolectric from a JSON-lines script. A line with "method" becomes a
 * channel call whose outcome is printed, and any other line answers the activity's pending result
 * request. Extras from the -Dextras JSON go on the launch intent before setup.
 */
package com.foodmenufy.vendor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import channel.CallResult
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plugin.ChannelRecord
import java.io.File

// Plays the Dart side: launches MainActivity, sends it each call of -Dcalls and prints the answers.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val intent = Intent(Intent.ACTION_MAIN)
        // Each value is read with getString, so every extra reaches the intent as a String.
        val extras = JSONObject(System.getProperty("extras") ?: "{}")
        extras.keys().forEach { intent.putExtra(it, extras.getString(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        File(System.getProperty("calls") ?: "example/calls.jsonl").forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val json = JSONObject(line)
            if (json.has("method")) {
                val method = json.getString("method")
                val args = json.optJSONObject("args") ?: JSONObject()
                // A JSON null arg becomes Kotlin null; "bytes" is sent as the UTF-8 bytes of its
                // JSON text, so {"bytes":"ab"} gives two bytes.
                val map = args.keys().asSequence().associateWith { key ->
                    args.get(key).let { if (key == "bytes") it.toString().toByteArray() else it.takeIf { it != JSONObject.NULL } }
                }
                activity.channel.onMethodCall(ChannelRecord(method, map), printer(method))
            } else {
                // Robolectric hands out the activity started last first.
                val started = shadowOf(activity).nextStartedActivityForResult.intent
                // A missing or JSON null answer cancels the request; any other value is parsed as
                // the result Uri and returned with RESULT_OK.
                val uri = json.opt("answer").takeIf { it != JSONObject.NULL }?.toString()
                val data = uri?.let { Intent().setData(Uri.parse(it)) }
                shadowOf(activity).receiveResult(started, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
            }
            // Idles the main looper, waits for an empty task on activity.scope, then idles again,
            // so work the scope posts back to the main thread runs before the next line.
            shadowOf(Looper.getMainLooper()).idle()
            activity.scope.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Tags each outcome with its method name; error details are not printed.
     */
    private fun printer(method: String) = object : CallResult {
        override fun success(result: Any?) = println("$method -> success: $result")

        override fun error(code: String, message: String?, details: Any?) = println("$method -> error: $code $message")

        override fun notImplemented() = println("$method -> notImplemented")
    }
}
