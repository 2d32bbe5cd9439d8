// Stand-in for the YouTube Data API v3, a server these machines cannot reach: a small HTTP server
// on 127.0.0.1 whose answers are computed from a data file (youtube-data.json beside this file).
// It serves only what the app calls under youtube/v3/ (search, channels, playlistItems,
// subscriptions), with Google's JSON error bodies, and a small PNG for each thumbnail URL.
package youtube

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

/**
 * Each request goes through handle: thumbnail paths get a one-colour PNG, and all others are
 * authorized and then routed by the path after youtube/v3/, with ApiError carrying a Google-style
 * error body to send.
 */
class YouTubeStandIn(dataFile: File, port: Int = 0) {
    private val gson = Gson()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val channels = data.getAsJsonArray("channels").map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The root URL to give the app's YouTube clients (the system property youtube.rootUrl). */
    val rootUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, error(500, "backendError", "global", e.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private class ApiError(val code: Int, val body: JsonObject) : Exception()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/thumb/")) {
            exchange.responseHeaders.add("Content-Type", "image/png")
            val png = thumbnail(path.hashCode())
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
            return
        }
        val params = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (name, value) = it.split("=", limit = 2)
            name to URLDecoder.decode(value, "UTF-8")
        }
        val root = "http://${exchange.requestHeaders.getFirst("Host")}/"
        val body = try {
            authorize(params, exchange)
            when (path.removePrefix("/youtube/v3/")) {
                "search" -> search(params, root)
                "channels" -> channelList(params, root)
                "playlistItems" -> playlistItems(params, root)
                "subscriptions" -> subscriptions(params, exchange, root)
                else -> throw ApiError(404, error(404, "notFound", "global", "Not Found"))
            }
        } catch (e: ApiError) {
            send(exchange, e.code, e.body)
            return
        }
        send(exchange, 200, body)
    }

    private fun token(params: Map<String, String>, exchange: HttpExchange) =
        params["oauth_token"] ?: exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun authorize(params: Map<String, String>, exchange: HttpExchange) {
        val key = params["key"]
        if (key != null && data.getAsJsonArray("overQuotaKeys").any { it.asString == key }) {
            throw ApiError(403, error(403, "dailyLimitExceeded", "usageLimits", "Daily Limit Exceeded."))
        }
        if (key == null && token(params, exchange) == null) {
            throw ApiError(403, error(403, "forbidden", "global", "The request is missing a valid API key."))
        }
    }

    private fun search(params: Map<String, String>, root: String): JsonObject {
        val channelId = params["channelId"]
        val query = params["q"]?.lowercase() ?: ""
        val found = channels.filter {
            if (channelId != null) it.str("id") == channelId
            else it.str("title").lowercase().contains(query) || it.str("handle").lowercase().contains(query)
        }
        // pageToken is read as an integer offset into the matching channels, and nextPageToken
        // gives the next offset, unlike the real API, whose page tokens are opaque strings;
        // results are channels only.
        val start = params["pageToken"]?.toInt() ?: 0
        val end = minOf(found.size, start + (params["maxResults"]?.toInt() ?: 5))
        val items = JsonArray()
        for (channel in found.subList(start, end)) {
            items.add(obj(
                "kind" to "youtube#searchResult",
                "id" to obj("kind" to "youtube#channel", "channelId" to channel.str("id")),
                "snippet" to obj(
                    "publishedAt" to channel.str("publishedAt"),
                    "channelId" to channel.str("id"),
                    "title" to channel.str("title"),
                    "channelTitle" to channel.str("title"),
                    "thumbnails" to obj("default" to obj("url" to thumbUrl(root, channel.str("id"))))
                )
            ))
        }
        val response = obj("kind" to "youtube#searchListResponse", "items" to items)
        if (end < found.size) response.addProperty("nextPageToken", end.toString())
        return response
    }

    private fun channelList(params: Map<String, String>, root: String): JsonObject {
        val ids = params["id"]?.split(",")
        val username = params["forUsername"]?.lowercase()
        // A missing part is accepted here and gives items with only kind and id, whereas the real
        // API rejects such a request with 400.
        val parts = (params["part"] ?: "").split(",")
        val items = JsonArray()
        for (channel in channels.filter { ids?.contains(it.str("id")) ?: (it.str("username") == username) }) {
            val item = obj("kind" to "youtube#channel", "id" to channel.str("id"))
            if ("snippet" in parts) item.add("snippet", obj(
                "title" to channel.str("title"),
                "customUrl" to channel.str("handle"),
                "publishedAt" to channel.str("publishedAt"),
                "thumbnails" to obj("default" to obj("url" to thumbUrl(root, channel.str("id"))))
            ))
            if ("statistics" in parts) item.add("statistics", obj(
                "subscriberCount" to channel.str("subscribers"),
                "viewCount" to channel.str("views"),
                "videoCount" to channel.str("videoCount")
            ))
            if ("contentDetails" in parts) item.add("contentDetails", obj(
                "relatedPlaylists" to obj("uploads" to channel.str("uploads"))
            ))
            items.add(item)
        }
        return obj("kind" to "youtube#channelListResponse", "items" to items)
    }

    private fun playlistItems(params: Map<String, String>, root: String): JsonObject {
        val channel = channels.find { it.str("uploads") == params["playlistId"] }
            ?: throw ApiError(404, error(404, "playlistNotFound", "youtube.playlistItem", "Playlist not found."))
        // pageToken is ignored and no nextPageToken is returned, so only the first page of uploads
        // is served, while the real API pages through the playlist.
        val max = params["maxResults"]?.toInt() ?: 5
        val items = JsonArray()
        for (video in channel.getAsJsonArray("videos").map { it.asJsonObject }.take(max)) {
            items.add(obj(
                "kind" to "youtube#playlistItem",
                "id" to "${channel.str("uploads")}.${video.str("id")}",
                "snippet" to obj(
                    "publishedAt" to video.str("publishedAt"),
                    "channelId" to channel.str("id"),
                    "title" to video.str("title"),
                    "thumbnails" to obj("medium" to obj("url" to thumbUrl(root, video.str("id")))),
                    "resourceId" to obj("kind" to "youtube#video", "videoId" to video.str("id"))
                )
            ))
        }
        val etag = "\"" + Integer.toHexString(items.toString().hashCode()) + "\""
        return obj("kind" to "youtube#playlistItemListResponse", "etag" to etag, "items" to items)
    }

    private fun subscriptions(params: Map<String, String>, exchange: HttpExchange, root: String): JsonObject {
        // The subscriber is chosen by the token alone, and filters such as mine or channelId are
        // ignored, whereas the real API validates the OAuth token and requires one such filter.
        val subscribed = data.getAsJsonObject("subscriptions").getAsJsonArray(token(params, exchange) ?: "")
            ?: throw ApiError(401, error(401, "authError", "global", "Invalid Credentials"))
        val items = JsonArray()
        for (id in subscribed.map { it.asString }) {
            val channel = channels.first { it.str("id") == id }
            items.add(obj(
                "kind" to "youtube#subscription",
                "snippet" to obj(
                    "title" to channel.str("title"),
                    "resourceId" to obj("kind" to "youtube#channel", "channelId" to id),
                    "thumbnails" to obj("default" to obj("url" to thumbUrl(root, id)))
                )
            ))
        }
        return obj("kind" to "youtube#subscriptionListResponse", "items" to items)
    }

    private fun thumbUrl(root: String, name: String) = "${root}thumb/$name.png"

    private fun thumbnail(seed: Int): ByteArray {
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, seed and 0xFFFFFF)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    private fun error(code: Int, reason: String, domain: String, message: String) = obj(
        "error" to obj(
            "code" to code,
            "message" to message,
            "errors" to JsonArray().apply { add(obj("message" to message, "domain" to domain, "reason" to reason)) }
        )
    )

    private fun send(exchange: HttpExchange, code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(name: String): String = get(name).asString

    private fun obj(vararg members: Pair<String, Any>): JsonObject {
        val result = JsonObject()
        for ((name, value) in members) result.add(name, gson.toJsonTree(value))
        return result
    }

}
