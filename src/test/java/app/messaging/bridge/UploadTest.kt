/*
 * Tests uploads through TaskBridgeHandler.sendRequest against a local HTTP server. The server
 * records the method, the Content-Encoding, Content-Type and API key headers, and the unzipped
 * body, then runs the current reply. Cases cover plain and gzipped replies, redirects, server
 * errors, batches that can't be encoded, and a server that is gone.
 */
package app.messaging.bridge

import backend.SendResult
import backend.UploadBackend
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payload.BatchRequest
import support.UploadRequest
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * Port 0 picks a free port, which send reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val received = ArrayList<String>()
    /**
     * The default reply is 500 with no body; a length of -1 means no response body.
     */
    private var reply: (HttpExchange) -> Unit = { it.sendResponseHeaders(500, -1) }
    private val wait = "{\"nextRequestWaitMillis\": 1234}".toByteArray()

    init {
        server.createContext("/") { exchange ->
            val headers = listOf("Content-Encoding", "Content-Type", "X-Goog-Api-Key").map { exchange.requestHeaders.getFirst(it) }
            // The body is read through GZIPInputStream, so the test expects the client to gzip
            // every request.
            received.add("${exchange.requestMethod} $headers " + String(GZIPInputStream(exchange.requestBody).readBytes()))
            reply(exchange)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    // Sends as the transport's uploader does.
    private fun send(batch: BatchRequest, apiKey: String? = null) =
        TaskBridgeHandler(0, UploadBackend()).sendRequest(UploadRequest(URL("http://127.0.0.1:${server.address.port}/log"), apiKey, batch))

    @Test
    fun batchIsPostedGzippedAndTheWaitIsRead() {
        val batch = BatchRequest(listOf(mapOf("source" to "orders", "events" to listOf(1, 2)), mapOf("source" to "alerts", "code" to null)))
        // A length of 0 sends a chunked reply of any length.
        reply = { it.sendResponseHeaders(200, 0); it.responseBody.write(wait) }
        // The wait of 1234 comes from nextRequestWaitMillis in the reply, and a 200 carries no
        // redirect.
        assertEquals(SendResult(200, null, 1234), send(batch, "k1"))
        // This reply is gzipped, so the client must undo Content-Encoding gzip before parsing.
        reply = {
            it.responseHeaders.add("Content-Encoding", "gzip")
            it.sendResponseHeaders(200, 0)
            GZIPOutputStream(it.responseBody).use { gzip -> gzip.write(wait) }
        }
        assertEquals(SendResult(200, null, 1234), send(batch))
        // The null code field is dropped, and the log requests keep their order under logRequest.
        val json = "{\"logRequest\":[{\"source\":\"orders\",\"events\":[1,2]},{\"source\":\"alerts\"}]}"
        // Without an API key the header is absent and is recorded as null.
        assertEquals(listOf("POST [gzip, application/json, k1] $json", "POST [gzip, application/json, null] $json"), received)
    }

    @Test
    fun redirectsFailuresAndUnencodableBatches() {
        reply = { it.responseHeaders.add("Location", "https://b.example/log"); it.sendResponseHeaders(302, -1) }
        // A 302 gives its Location as the redirect, and the wait is 0 because there is no body.
        assertEquals(SendResult(302, URL("https://b.example/log"), 0), send(BatchRequest(emptyList())))
        reply = { it.sendResponseHeaders(500, -1) }
        assertEquals(SendResult(500, null, 0), send(BatchRequest(emptyList())))
        // A plain Any has no encoder, so encoding fails before sending. The result is 400 with no
        // request made, and received.size of 2 confirms it.
        assertEquals(SendResult(400, null, 0), send(BatchRequest(listOf(Any()))))
        assertEquals(2, received.size)
        // With the server stopped the connection fails, and the result is 500.
        server.stop(0)
        assertEquals(SendResult(500, null, 0), send(BatchRequest(emptyList())))
    }
}
