/*
 * Three single-method callbacks, each taking one value of any type.
 */
package signin

fun interface CredentialCallback {
    fun onResult(value: Any?)
}

fun interface CredentialConsumer {
    fun accept(value: Any?)
}

fun interface ResultSink {
    fun accept(value: Any?)
}
