package com.telronix.cast

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One thing the [CastServer] serves under [path]. A known [length] means the receiver may ask
 * for any byte range; a null one is a stream produced as it is read, sent whole from the start.
 */
class CastResource(
    val path: String,
    val mime: String,
    val length: Long?,
    val open: (position: Long) -> InputStream,
) {
    val seekable: Boolean get() = length != null
}

/** Extra response headers a kind of receiver wants with each resource (DLNA's, for one). */
class DlnaServing(val headers: Map<String, String>)

/**
 * The small HTTP server on this computer that the receiver fetches the video from, bound to
 * the [address] the receiver reaches us on. Answers GET and HEAD with byte ranges, and only to
 * clients [allowedClient] lets in.
 */
class CastServer(
    private val address: InetAddress,
    private val allowedClient: (InetAddress) -> Boolean = { true },
) {
    private val resources = ConcurrentHashMap<String, Pair<CastResource, DlnaServing?>>()
    private val folders = ConcurrentHashMap<String, File>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    @Volatile private var lastActive = System.nanoTime()

    @Volatile var running = false
        private set

    fun start() {
        val http = HttpServer.create(InetSocketAddress(address, 0), 16)
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "cast-server").apply { isDaemon = true } }
        http.executor = threads
        http.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        pool = threads
        running = true
        lastActive = System.nanoTime()
    }

    /**
     * Milliseconds since bytes last moved. A paused receiver often keeps its connection open
     * and just stops reading, so an open response doesn't count as activity.
     */
    fun idleMs(): Long = (System.nanoTime() - lastActive) / 1_000_000

    fun stop() {
        running = false
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        resources.clear()
        folders.clear()
    }

    /** Serves [resource] from now on and returns its URL as the receiver sees it. */
    fun add(resource: CastResource, serving: DlnaServing? = null): String {
        resources[resource.path] = resource to serving
        return urlOf(resource.path)
    }

    private fun urlOf(path: String): String {
        val port = server?.address?.port ?: throw IOException("Cast server not started")
        val host = if (address is Inet6Address) "[${address.hostAddress.substringBefore('%')}]" else address.hostAddress
        return "http://$host:$port$path"
    }

    /**
     * Serves the files of [dir] under [prefix] as they appear (an HLS encoder's output), and
     * returns the folder's URL, ending in a slash.
     */
    fun addFolder(prefix: String, dir: File): String {
        folders[prefix] = dir
        return urlOf(prefix)
    }

    private fun inFolder(path: String): Pair<CastResource, DlnaServing?>? {
        val prefix = path.substringBeforeLast('/') + "/"
        val dir = folders[prefix] ?: return null
        val file = File(dir, path.substringAfterLast('/')).takeIf { it.isFile && it.parentFile == dir } ?: return null
        val mime = when (file.extension) {
            "m3u8" -> "application/vnd.apple.mpegurl"
            "vtt" -> "text/vtt"
            else -> "video/mp4"
        }
        return CastResource(path, mime, file.length()) { at -> file.inputStream().apply { skipNBytes(at) } } to null
    }

    private fun answer(exchange: HttpExchange) {
        lastActive = System.nanoTime()
        if (!allowedClient(exchange.remoteAddress.address)) return exchange.sendResponseHeaders(403, -1)
        val head = exchange.requestMethod == "HEAD"
        if (!head && exchange.requestMethod != "GET") return exchange.sendResponseHeaders(405, -1)
        val (resource, serving) = resources[exchange.requestURI.path] ?: inFolder(exchange.requestURI.path) ?: return exchange.sendResponseHeaders(404, -1)

        val headers = exchange.responseHeaders
        headers.set("Content-Type", resource.mime)
        // The Default Media Receiver is a web page: HLS playlists and subtitles are fetched by script.
        headers.set("Access-Control-Allow-Origin", "*")
        serving?.headers?.forEach { (k, v) -> headers.set(k, v) }
        val length = resource.length
        if (length == null) {
            headers.set("Accept-Ranges", "none")
            exchange.sendResponseHeaders(200, if (head) -1 else 0)
            if (!head) send(exchange, resource.open(0), Long.MAX_VALUE)
            return
        }
        headers.set("Accept-Ranges", "bytes")
        val range = exchange.requestHeaders.getFirst("Range")?.let { parseRange(it, length) }
        if (range == null && exchange.requestHeaders.containsKey("Range")) {
            headers.set("Content-Range", "bytes */$length")
            return exchange.sendResponseHeaders(416, -1)
        }
        val (from, to) = range ?: (0L to length - 1)
        val count = to - from + 1
        if (range != null) headers.set("Content-Range", "bytes $from-$to/$length")
        if (head) {
            headers.set("Content-Length", count.toString())
            return exchange.sendResponseHeaders(if (range != null) 206 else 200, -1)
        }
        exchange.sendResponseHeaders(if (range != null) 206 else 200, if (count == 0L) -1 else count)
        if (count > 0) send(exchange, resource.open(from), count)
    }

    private fun send(exchange: HttpExchange, input: InputStream, count: Long) {
        try {
            input.use { src ->
                val out = exchange.responseBody
                val buffer = ByteArray(64 * 1024)
                var left = count
                while (left > 0) {
                    val n = src.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    left -= n
                    lastActive = System.nanoTime()
                }
            }
        } catch (_: IOException) {
            // Receivers drop connections all the time, after a seek or once their buffer is full.
        }
    }

    companion object {
        /** One `bytes=` range, clamped to [length]; null when it can't be met. */
        internal fun parseRange(header: String, length: Long): Pair<Long, Long>? {
            val spec = header.trim().removePrefix("bytes=").substringBefore(',').trim()
            val dash = spec.indexOf('-')
            if (dash < 0) return null
            val first = spec.substring(0, dash).trim()
            val last = spec.substring(dash + 1).trim()
            val (from, to) = if (first.isEmpty()) {
                val suffix = last.toLongOrNull() ?: return null
                (length - suffix).coerceAtLeast(0) to length - 1
            } else {
                val start = first.toLongOrNull() ?: return null
                start to (last.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1))
            }
            return if (from in 0..to && from < length) from to to else null
        }
    }
}
