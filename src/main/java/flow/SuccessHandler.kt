/*
 * A single-method callback that receives a value of any type.
 */
package flow

fun interface SuccessHandler {
    fun handle(value: Any?)
}
