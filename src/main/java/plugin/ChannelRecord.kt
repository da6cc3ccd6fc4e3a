/*
 * Carries a channel call's method and arguments. Through the second constructor, it reads and
 * writes the session token and API base in the private "session" preferences.
 */
package plugin

import android.app.Activity
import android.content.SharedPreferences
import channel.CallResult

interface CallHandler {
    fun onMethodCall(call: ChannelRecord, result: CallResult)
}

interface MessageReply {
    fun onKeyEventHandled(obj: Any?)
}

// A channel call (method and argument map), or, built as ChannelRecord(activity, 10), the
// session store in the activity's preferences.
@Suppress("UNCHECKED_CAST")
class ChannelRecord(val method: String?, val arguments: Any?) {
    var prefs: SharedPreferences? = null

    /**
     * kind is stored as arguments. prefs is set only by this constructor, and read, save and clear
     * need it.
     */
    constructor(activity: Activity, kind: Int) : this(null, kind) {
        prefs = activity.getSharedPreferences("session", Activity.MODE_PRIVATE)
    }

    /**
     * Gives null when there are no arguments or no such key. The cast is unchecked, so a value of
     * the wrong type fails only where it is used.
     */
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?

    fun read() = prefs!!.getString("token", null)

    fun save(token: String, apiBase: String) = prefs!!.edit().putString("token", token).putString("api", apiBase).apply()

    fun clear() = prefs!!.edit().remove("token").remove("api").apply()
}
