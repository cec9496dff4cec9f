// Stand-in for the CoopNext API server, which can't be had here: an in-process HTTP server on 127.0.0.1
// serving POST and DELETE /api/v1/devices/push-token as the app calls them, with each member bearer's
// push tokens kept in memory. Point the app at it with the system property coopnext.base_url = baseUrl.
package net.zaldevan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class CoopNextServer private constructor(private val server: HttpServer) {
    /** Member bearer -> FCM token -> its registration (platform, device_id). */
    val pushTokens = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/api/v1"

    private fun handle(exchange: HttpExchange) = exchange.use {
        val auth = it.requestHeaders.getFirst("Authorization").orEmpty()
        val bearer = auth.removePrefix("Bearer ").takeIf { b -> auth.startsWith("Bearer ") && b.isNotBlank() }
        val body = runCatching { JSONObject(it.requestBody.readBytes().decodeToString()) }.getOrNull()
        val fcmToken = body?.optString("fcm_token").orEmpty()
        val status = when {
            bearer == null -> 401
            fcmToken.isBlank() -> 400
            it.requestMethod == "POST" -> {
                pushTokens.getOrPut(bearer) { ConcurrentHashMap() }[fcmToken] = body!!
                println("CoopNext stand-in: registered $fcmToken (${body.optString("platform")}, " +
                    "device ${body.optString("device_id")})")
                204
            }
            it.requestMethod == "DELETE" -> {
                pushTokens[bearer]?.remove(fcmToken)
                println("CoopNext stand-in: removed $fcmToken")
                204
            }
            else -> 405
        }
        it.sendResponseHeaders(status, -1)
    }

    companion object {
        fun start(): CoopNextServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            return CoopNextServer(http).also { s ->
                http.createContext("/api/v1/devices/push-token", s::handle)
                http.start()
            }
        }
    }
}
