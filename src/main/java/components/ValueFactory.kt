/*
 * Produces a value for a type; Container calls it on lookup and passes itself in.
 */
package components

import runtime.Container

interface ValueFactory {
    fun getValue(container: Container): Any?
}
