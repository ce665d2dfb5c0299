// Stand-in for the hosted Flagsmith API server, which no machine here reaches: it serves the
// environment flags (GET flags/) and an identity's flags (POST identities/) of the one environment
// that a JSON file holds, overlaid by the segments the identity's traits match and by its own overrides.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class FlagsmithStub(private val env: JsonObject, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val apiUrl get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    init {
        server.createContext("/api/v1/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("X-Environment-Key") != env["key"].asString) {
            return reply(exchange, 401, JsonObject().apply { addProperty("detail", "Invalid key") })
        }
        val flags = env["flags"].asJsonObject.deepCopy()
        when {
            exchange.requestMethod == "GET" && exchange.requestURI.path.endsWith("/flags/") -> reply(exchange, 200, states(flags))
            exchange.requestMethod == "POST" && exchange.requestURI.path.endsWith("/identities/") -> {
                val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                val traits = body["traits"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                // A segment here matches only when one trait equals one value, whereas real
                // Flagsmith segments are built from rules whose conditions can use other operators
                // as well.
                env["segments"]?.asJsonArray?.map { it.asJsonObject }?.forEach { segment ->
                    if (traits.any { it.asJsonObject["trait_key"] == segment["trait"] && it.asJsonObject["trait_value"] == segment["equals"] }) {
                        overlay(flags, segment["flags"])
                    }
                }
                overlay(flags, env["identities"]?.asJsonObject?.get(body["identifier"].asString))
                reply(exchange, 200, JsonObject().apply { add("flags", states(flags)); add("traits", traits) })
            }
            else -> reply(exchange, 404, JsonObject())
        }
    }

    private fun overlay(flags: JsonObject, overrides: JsonElement?) {
        overrides?.asJsonObject?.entrySet()?.forEach { (name, state) -> flags.add(name, state) }
    }

    private fun states(flags: JsonObject) = JsonArray().apply {
        flags.entrySet().forEach { (name, state) ->
            add(JsonObject().apply {
                // The feature object here carries only its name, whereas the real API also returns
                // fields such as its id and type.
                add("feature", JsonObject().apply { addProperty("name", name) })
                add("enabled", state.asJsonObject["enabled"])
                add("feature_state_value", state.asJsonObject["value"])
            })
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun loadEnvironment(): JsonObject = JsonParser.parseString(File("stubs/environment.json").readText()).asJsonObject

// Usage: FlagsmithStubKt PORT
fun main(args: Array<String>) {
    val stub = FlagsmithStub(loadEnvironment(), args[0].toInt())
    println("Flagsmith stub serving at ${stub.apiUrl}")
}
