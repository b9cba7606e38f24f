// STAND-IN for the relay server (not part of this app): an in-memory relay on loopback that forwards
// a controller's request to the device's long poll and the device's reply back to the controller.
//   POST /v2/devices/{device}/cmd          controller: the request; answered with the device's reply
//   GET  /v2/devices/{device}/next         device: 204, or 200 {"rid","ts","nonce","sig","body"}
//   POST /v2/devices/{device}/reply/{rid}  device: {"status","body","sig"}
package com.quanenor.phoneremote.stubs

import com.quanenor.phoneremote.core.Crypto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class FakeRelay(private val holdMillis: Long = 1_000) : AutoCloseable {
    private class Waiting(val request: JSONObject) { val reply = CompletableFuture<JSONObject>() }

    private val queues = ConcurrentHashMap<String, LinkedBlockingQueue<Waiting>>()
    private val pending = ConcurrentHashMap<String, Waiting>()
    private val threads: ExecutorService = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = threads
        createContext("/v2/devices/") { ex -> try { route(ex) } finally { ex.close() } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    private fun route(ex: HttpExchange) {
        val parts = ex.requestURI.path.removePrefix("/v2/devices/").split("/")
        val device = parts[0]
        val queue = queues.getOrPut(device) { LinkedBlockingQueue() }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            ex.requestMethod == "POST" && parts.getOrNull(1) == "cmd" -> {
                val rid = Crypto.randomId()
                val h = ex.requestHeaders
                val w = Waiting(
                    JSONObject().put("rid", rid).put("ts", h.getFirst("X-PR2-Timestamp"))
                        .put("nonce", h.getFirst("X-PR2-Nonce")).put("sig", h.getFirst("X-PR2-Signature")).put("body", body),
                )
                pending["$device/$rid"] = w
                queue.put(w)
                val reply = try { w.reply.get(30, TimeUnit.SECONDS) } catch (e: Exception) { null } finally { pending.remove("$device/$rid") }
                if (reply == null) return respond(ex, 504, "")
                reply.optString("sig", null)?.let { ex.responseHeaders.add("X-PR2-Signature", it) }
                respond(ex, reply.getInt("status"), reply.getString("body"))
            }
            ex.requestMethod == "GET" && parts.getOrNull(1) == "next" -> {
                val w = queue.poll(holdMillis, TimeUnit.MILLISECONDS)
                respond(ex, if (w == null) 204 else 200, w?.request?.toString() ?: "")
            }
            ex.requestMethod == "POST" && parts.getOrNull(1) == "reply" -> {
                val w = pending["$device/${parts.getOrNull(2)}"] ?: return respond(ex, 404, "")
                w.reply.complete(JSONObject(body))
                respond(ex, 204, "")
            }
            else -> respond(ex, 404, "")
        }
    }

    private fun respond(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
    }
}
