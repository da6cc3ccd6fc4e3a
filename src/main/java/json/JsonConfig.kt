/*
 * Encodes values to JSON with Android's JsonWriter. JsonConfig gathers per-class encoders and
 * options. JsonWriterContext writes strings, booleans, numbers, maps and iterables itself, and
 * hands any other object to a value encoder, an object encoder or the fallback, which throws
 * EncodingFailure by default. Encoders write back through add, so nested values recurse. finish
 * flushes the writer and must follow the last add.
 */
package json

import android.util.JsonWriter
import encoding.EncodingFailure
import java.io.Writer

// Writes an object's fields through JsonWriterContext.add(name, value).
fun interface ObjectEncoder {
    fun encode(value: Any, context: JsonWriterContext)
}

// Writes one value in place of the object, through JsonWriterContext.add(value).
fun interface ValueEncoder {
    fun encode(value: Any, context: JsonWriterContext)
}

class JsonConfig(
    val objectEncoders: Map<Class<*>, ObjectEncoder>,
    val valueEncoders: Map<Class<*>, ValueEncoder> = emptyMap(),
    val fallbackEncoder: ObjectEncoder = ObjectEncoder { value, _ ->
        throw EncodingFailure("Couldn't find encoder for type " + value.javaClass.name)
    },
    val ignoreNullValues: Boolean = true,
)

class JsonWriterContext(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, ValueEncoder>,
    private val fallbackEncoder: ObjectEncoder,
    private val ignoreNullValues: Boolean,
) {
    private val json = JsonWriter(writer)

    // A null passed here becomes a JSON null even when ignoreNullValues is set; only named fields
    // are skipped.
    fun add(value: Any?): JsonWriterContext {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Map<*, *> -> {
                json.beginObject()
                // Map keys go through toString. With ignoreNullValues, a null field is dropped, so
                // {"source": "alerts", "code": null} becomes {"source":"alerts"}.
                value.forEach { (name, field) -> add(name.toString(), field) }
                json.endObject()
            }
            is Iterable<*> -> {
                json.beginArray()
                value.forEach { add(it) }
                json.endArray()
            }
            else -> {
                // Lookup is by exact class, so a subclass of a registered class goes to the
                // fallback.
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) {
                    valueEncoder.encode(value, this)
                } else {
                    // The object is opened before the encoder runs, so an object encoder writes
                    // named fields only.
                    json.beginObject()
                    (objectEncoders[value.javaClass] ?: fallbackEncoder).encode(value, this)
                    json.endObject()
                }
            }
        }
        return this
    }

    fun add(name: String, value: Any?): JsonWriterContext {
        // With ignoreNullValues, the name is skipped together with the null value.
        if (value == null && ignoreNullValues) {
            return this
        }
        json.name(name)
        return add(value)
    }

    fun finish() = json.flush()
}
