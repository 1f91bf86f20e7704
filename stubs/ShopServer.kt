/*
 * STAND-IN for the shop's server, which can't be had here: its protocol, in memory, on 127.0.0.1.
 */
package shopserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.UUID

import org.json.JSONObject

fun main(args: Array<String>) = println("[servidor] en ${ShopServer(args[0], args[1], args[2].toInt()).start().url}")

class ShopServer(pairingCode: String, businessName: String, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    // The default executor handles one request at a time
    val tokens = mutableSetOf<String>()
    val heartbeats = mutableListOf<JSONObject>()
    val payments = mutableListOf<JSONObject>()

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/ping") { reply(it, 200, JSONObject()) }
        server.createContext("/api/devices/pair") { ex ->
            if (read(ex).optString("code") != pairingCode) reply(ex, 403, JSONObject().put("error", "Código de vinculación inválido"))
            else reply(ex, 200, JSONObject().put("device_token", UUID.randomUUID().toString().also(tokens::add)).put("business_name", businessName))
        }
        server.createContext("/api/devices/heartbeat") { keep(it, heartbeats) }
        server.createContext("/api/payments") { keep(it, payments) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    // Only a paired device may report
    private fun keep(ex: HttpExchange, into: MutableList<JSONObject>) {
        val body = read(ex)
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) reply(ex, 401, JSONObject().put("error", "Dispositivo no autorizado"))
        else { into.add(body); reply(ex, 200, body) }
    }

    private fun read(ex: HttpExchange) = JSONObject(ex.requestBody.bufferedReader().readText().ifBlank { "{}" })

    private fun reply(ex: HttpExchange, status: Int, json: JSONObject) {
        println("[servidor] ${ex.requestURI} → $status $json")
        val bytes = json.toString().toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
