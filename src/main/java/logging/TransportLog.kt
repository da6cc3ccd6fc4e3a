/*
 * Logs transport errors and debug lines under a tag cut to 23 characters; debug text is formatted
 * only when that tag is loggable at DEBUG.
 */
package logging

import android.util.Log

object TransportLog {
    // Log refuses tags longer than 23 characters before API 26.
    fun tag(name: String) = "TRuntime.$name".take(23)

    fun error(name: String, message: String, e: Throwable) {
        Log.e(tag(name), message, e)
    }

    fun debug(name: String, format: String, arg: Any?) {
        val tag = tag(name)
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg))
        }
    }
}
