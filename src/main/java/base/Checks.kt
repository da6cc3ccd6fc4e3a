/*
 * Throws IllegalStateException on a false condition, and declares a key-event reply callback.
 */
package base

object Checks {
    fun checkState(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }
}

fun interface KeyEventCallback {
    fun respond(handled: Boolean)
}
