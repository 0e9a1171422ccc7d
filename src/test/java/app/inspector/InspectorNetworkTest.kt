/*
 * Checks InspectorNetwork.fetchUrl against a local JDK HttpServer and against targets that fail,
 * using a Recorder listener that logs each callback in order. A success must report headers first
 * and completion last, with the body intact. A failure must report a single error. The
 * CountDownLatch lets a test wait for the final callback, while the invalid-URL case is checked
 * without waiting, so it must report before fetchUrl returns.
 */
package app.inspector

import com.facebook.react.devsupport.inspector.InspectorNetworkRequestListener
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InspectorNetworkTest {
    private class Recorder : InspectorNetworkRequestListener {
        val events = mutableListOf<String>()
        val done = CountDownLatch(1)
        override fun onHeaders(status: Int, headers: Map<String, String>) {
            // Finds the header by case-insensitive name, since the server sends it as X-Test.
            // single fails the test if the header appears zero or several times.
            events += "headers $status ${headers.entries.single { it.key.equals("x-test", true) }.value}"
        }
        override fun onData(data: String) {
            events += "data"
            body.append(data)
        }
        override fun onError(message: String) {
            events += "error $message"
            done.countDown()
        }
        override fun onCompletion() {
            events += "complete"
            done.countDown()
        }
        /**
         * onData appends to this, so the full body is every chunk joined in order.
         */
        val body = StringBuilder()
    }

    @Test
    fun streamsHeadersDataThenCompletion() {
        // Port 0 makes the system choose a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Two-byte characters after one byte: a 1024-byte read ends inside a character.
        val payload = "x" + "é".repeat(1500)
        server.createContext("/page") { exchange ->
            exchange.responseHeaders.add("X-Test", "yes")
            exchange.sendResponseHeaders(201, payload.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(payload.toByteArray()) }
        }
        server.start()
        try {
            val recorder = Recorder()
            InspectorNetwork.fetchUrl("http://127.0.0.1:${server.address.port}/page", recorder)
            assertTrue(recorder.done.await(10, TimeUnit.SECONDS))
            assertEquals("headers 201 yes", recorder.events.first())
            assertEquals("complete", recorder.events.last())
            assertEquals(payload, recorder.body.toString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun invalidUrlAndRefusedConnectionReportErrors() {
        val invalid = Recorder()
        InspectorNetwork.fetchUrl("not a url", invalid)
        assertEquals(listOf("error Not a valid URL: not a url"), invalid.events)

        // Opening and at once closing a loopback socket gives a port that is very likely unused,
        // so the connection is refused.
        val port = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val refused = Recorder()
        InspectorNetwork.fetchUrl("http://127.0.0.1:$port/", refused)
        assertTrue(refused.done.await(10, TimeUnit.SECONDS))
        assertTrue(refused.events.single().startsWith("error "))
    }
}
