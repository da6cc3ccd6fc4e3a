/*
 * Names a transport. As a data class, two keys with equal names are equal.
 */
package transport

data class TransportKey(val name: String)
