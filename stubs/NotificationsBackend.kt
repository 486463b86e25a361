// Stand-in for the notifications backend, an outside server that can't be had here: a small
// working server on this machine, served by okhttp's MockWebServer. It keeps the notifications of
// each Bearer token in memory and computes every answer from them:
//   POST /api/v1/notifications          adds the JSON item in the body for the token (which makes
//                                       the token known) and sends a message on each of the
//                                       token's open WebSockets;
//   GET  /api/v1/notifications?limit=N  {"items":[...]}, newest first, at most N;
//   GET  /api/v1/ws/notifications       the live-push WebSocket.
// An unknown token gets 401. Run: see README.md.
package stubs

import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class NotificationsBackend : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    private val items = mutableMapOf<String, MutableList<String>>()
    private val sockets = mutableMapOf<String, MutableSet<WebSocket>>()

    /** The base URL that the app's settings point at. */
    fun base(): String = server.url("/").toString().trimEnd('/')

    fun openSockets(token: String): Int = synchronized(this) { sockets[token]?.size ?: 0 }

    fun add(token: String, item: String) {
        val open = synchronized(this) {
            items.getOrPut(token) { mutableListOf() }.add(0, item)
            sockets[token].orEmpty().toList()
        }
        open.forEach { it.send("notification") }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
            ?: return MockResponse().setResponseCode(401)
        val url = request.requestUrl ?: return MockResponse().setResponseCode(404)
        if (request.method == "POST" && url.encodedPath == "/api/v1/notifications") {
            add(token, request.body.readUtf8())
            return MockResponse().setResponseCode(201)
        }
        val list = synchronized(this) { items[token]?.toList() } ?: return MockResponse().setResponseCode(401)
        return when (url.encodedPath) {
            "/api/v1/notifications" -> {
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: list.size
                MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(list.take(limit).joinToString(",", "{\"items\":[", "]}"))
            }
            "/api/v1/ws/notifications" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(this@NotificationsBackend) { sockets.getOrPut(token) { mutableSetOf() }.add(webSocket) }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

                private fun drop(webSocket: WebSocket) {
                    synchronized(this@NotificationsBackend) { sockets[token]?.remove(webSocket) }
                }
            })
            else -> MockResponse().setResponseCode(404)
        }
    }
}

/** Serves on 127.0.0.1 at the port given (default 8089) until stopped. */
fun main(args: Array<String>) {
    val backend = NotificationsBackend()
    backend.server.start(InetAddress.getByName("127.0.0.1"), args.firstOrNull()?.toInt() ?: 8089)
    println("notifications backend stand-in at ${backend.base()}")
    Thread.currentThread().join()
}
