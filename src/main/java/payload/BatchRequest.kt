/*
 * Holds a batch's log requests and reads the wait before the next upload from a JSON reply, giving
 * 0 when the field is missing.
 */
package payload

import org.json.JSONObject
import java.io.Reader

class BatchRequest(val logRequests: List<Any?>)

class UploadReply(val nextRequestWaitMillis: Long) {
    companion object {
        fun parse(reader: Reader) = UploadReply(JSONObject(reader.readText()).optLong("nextRequestWaitMillis", 0L))
    }
}
