package backend

import json.JsonConfig
import json.ObjectEncoder
import payload.BatchRequest
import java.net.URL

data class SendResult(val code: Int, val redirect: URL?, val nextRequestMillis: Long)

class UploadBackend(val readTimeout: Int = 40000) {
    class Encoder(val config: JsonConfig)

    // A batch is written as {"logRequest": [...]}; its log requests are plain maps and lists.
    val encoder = Encoder(
        JsonConfig(mapOf(BatchRequest::class.java to ObjectEncoder { batch, context -> context.add("logRequest", (batch as BatchRequest).logRequests) })),
    )
}
