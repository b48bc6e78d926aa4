// Stands in for two outside HTTP services that can't be had here: the coin-price server CoinApi calls
// (GET simple/price, GET coins/{id}/market_chart/range) and an Ethereum node's JSON-RPC (POST
// eth_getTransactionByHash, eth_getTransactionReceipt). One JDK HttpServer on 127.0.0.1 and a free port serves both
// from two data files: coins.json (per coin id: "price" per currency, "market_chart" per currency as [ms, price]
// rows, served moved in time so the last row is at the range's end, "now" to the app) and chain.json (per
// transaction hash: its "transaction" and, once mined, its "receipt").
// Point the app's settings "coin.api.url" and "eth.node.url" at [url].
package standin.http

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class ChainStandIn(private val coins: JsonObject, private val chain: JsonObject) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { handle(it) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val (code, body) = if (exchange.requestMethod == "POST")
                200 to rpc(exchange.requestBody.reader().use { Gson().fromJson(it, JsonObject::class.java) })
            else coinApi(exchange.requestURI.path.trim('/').split('/'), query(exchange.requestURI.rawQuery))
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun coinApi(path: List<String>, query: Map<String, String>): Pair<Int, JsonElement> = when {
        path == listOf("simple", "price") -> 200 to JsonObject().apply {
            for (id in query["ids"].orEmpty().split(',')) {
                val price = coins.getAsJsonObject(id)?.getAsJsonObject("price") ?: continue
                add(id, JsonObject().apply {
                    for (currency in query["vs_currencies"].orEmpty().lowercase().split(','))
                        price.get(currency)?.let { add(currency, it) }
                })
            }
        }
        path.size == 4 && path[0] == "coins" && path[2] == "market_chart" && path[3] == "range" -> {
            val rows = coins.getAsJsonObject(path[1])?.getAsJsonObject("market_chart")
                ?.getAsJsonArray(query["vs_currency"].orEmpty().lowercase())
            val from = (query["from"] ?: "0").toDouble() * 1000
            val to = (query["to"] ?: "0").toDouble() * 1000
            // The file's history is served moved in time so that its last row is at the range's end (the app's now).
            val shift = rows?.lastOrNull()?.let { to.toLong() - it.asJsonArray[0].asLong } ?: 0
            if (rows == null) 404 to error("coin not found")
            else 200 to JsonObject().apply {
                add("prices", JsonArray().apply {
                    rows.map { it.asJsonArray }.filter { it[0].asLong + shift in from.toLong()..to.toLong() }
                        .forEach { add(JsonArray().apply { add(it[0].asLong + shift); add(it[1]) }) }
                })
            }
        }
        else -> 404 to error("not found")
    }

    private fun rpc(request: JsonObject): JsonElement = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        add("id", request.get("id"))
        val hash = request.getAsJsonArray("params")?.firstOrNull()?.asString
        val record = chain.entrySet().firstOrNull { it.key.equals(hash, ignoreCase = true) }?.value?.asJsonObject
        when (request.get("method")?.asString) {
            "eth_getTransactionByHash" -> add("result", record?.get("transaction") ?: JsonNull.INSTANCE)
            "eth_getTransactionReceipt" -> add("result", record?.get("receipt") ?: JsonNull.INSTANCE)
            else -> add("error", JsonObject().apply {
                addProperty("code", -32601)
                addProperty("message", "the method ${request.get("method")?.asString} is not available")
            })
        }
    }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    companion object {
        /** Starts serving the two data files; [url] is where. */
        fun start(coins: File, chain: File) = ChainStandIn(read(coins), read(chain)).start()

        private fun read(file: File) = file.reader().use { Gson().fromJson(it, JsonObject::class.java) }

        /** As its own process: `ChainStandIn coins.json chain.json` prints the URL and serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) = println(start(File(args[0]), File(args[1])).url)
    }
}
