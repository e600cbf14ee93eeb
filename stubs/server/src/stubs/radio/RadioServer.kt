// Stand-in for the radio's servers (config, playlists, news, images, pages) and the iTunes-style cover search,
// which can't be reached from here. It serves the files under stubs/server/data by request path, whatever the
// host, and answers /search from its own small catalogue. The app reaches it through the JVM's proxy settings.
package stubs.radio

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object RadioServer {
    private class Track(val artist: String, val song: String, val artworkUrl100: String)

    private val catalogue: List<Track> = Gson().fromJson(read("/search.json")!!.decodeToString(), object : TypeToken<List<Track>>() {}.type)

    /**
     * Paths that answer 404, as a server that is down would.
     */
    val failing = HashSet<String>()

    val port: Int by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        server.address.port
    }

    /**
     * Starts the server and points the JVM's http and https proxies at it.
     */
    fun start() {
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", port.toString())
        }
        System.setProperty("http.nonProxyHosts", "")
    }

    private fun read(path: String) = RadioServer::class.java.getResource("/server$path")?.readBytes()

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = when {
            path in failing -> null
            path == "/search" -> search(exchange.requestURI.query.orEmpty())
            else -> read(path)
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", when (path.substringAfterLast('.')) {
            "png" -> "image/png"
            "xml" -> "application/rss+xml"
            "html" -> "text/html"
            else -> "application/json"
        })
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /**
     * The tracks whose artist and song both stand in the search term.
     */
    private fun search(query: String): ByteArray {
        val term = java.net.URLDecoder.decode(query.split('&').firstOrNull { it.startsWith("term=") }?.substring(5).orEmpty(), "UTF-8").lowercase()
        val found = catalogue.filter { term.contains(it.artist.lowercase()) && term.contains(it.song.lowercase()) }
        val results = Gson().toJsonTree(found.map { mapOf("artworkUrl100" to it.artworkUrl100) })
        return JsonObject().apply {
            addProperty("resultCount", found.size)
            add("results", results)
        }.toString().toByteArray()
    }
}
