// Stand-in for the coupons backend, for the tests and the example host: a small server on this
// machine that serves the config and each client's coupons and demands from the JSON data file it
// is given. Used coupons only with includeUsed=true; 401 when auth-token is not the client's token.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json

class StubBackend(dataFile: File, baseUrl: String) : AutoCloseable {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val server = URI(baseUrl).let { HttpServer.create(InetSocketAddress(it.host, it.port), 0) }

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val client = data.getValue("clients").jsonObject[exchange.requestHeaders.getFirst("client-id")]?.jsonObject
        if (client == null || client["token"]?.jsonPrimitive?.content != exchange.requestHeaders.getFirst("auth-token")) {
            return reply(exchange, 401, null)
        }
        val includeUsed = exchange.requestURI.query.orEmpty().split("&").contains("includeUsed=true")
        val body = when (exchange.requestURI.path) {
            "/config" -> JsonObject(mapOf("config" to data.getValue("config")))
            "/coupons" -> items(client.getValue("coupons").jsonArray.filter {
                includeUsed || it.jsonObject["used"]?.jsonPrimitive?.boolean != true
            })
            "/demands" -> items(client.getValue("demands").jsonArray)
            else -> null
        }
        reply(exchange, if (body == null) 404 else 200, body)
    }

    private fun items(list: List<JsonElement>) = JsonObject(mapOf("items" to JsonArray(list)))

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement?) {
        val bytes = (body ?: JsonObject(emptyMap())).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
