// Stand-in for the horoscope web API, which can't be had here: an HTTP server on 127.0.0.1 that
// serves GET /get/horoscope/<id> from a JSON file of entries keyed by id ("2026_12_15_EN_rat"),
// each {"Id", "content", "luckyNum", "rate"}. The answer is UTF-8 with no charset in its
// Content-Type, as the app expects; an id the file lacks gives 404.
package horoscopeapi

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

const val PATH = "/get/horoscope/"

fun startServer(dataFile: File, port: Int = 0): HttpServer {
  val entries: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  server.createContext(PATH) { exchange ->
    val entry = entries.get(exchange.requestURI.path.removePrefix(PATH))
    val body = (entry?.toString() ?: "not found").toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", if (entry != null) "application/json" else "text/plain")
    exchange.sendResponseHeaders(if (entry != null) 200 else 404, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
  }
  server.start()
  return server
}

/** The base URL that the app's zodiac.db.url setting takes to reach this server. */
fun baseUrl(server: HttpServer) = "http://127.0.0.1:${server.address.port}$PATH"

/** Standalone: HoroscopeApiServer <data.json> [port] */
fun main(args: Array<String>) {
  val server = startServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080)
  println("Serving ${args[0]} at ${baseUrl(server)}")
}
