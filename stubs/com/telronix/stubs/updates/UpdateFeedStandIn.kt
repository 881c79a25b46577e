// Stand-in for the app's update feed server: it serves, on loopback, the feed JSON that
// com.telronix.data.UpdateFeed reads, built from a folder with one sub-folder per version
// (`1.29.0/telronix_1.29.0_amd64.deb`, an optional `notes.md`, and an empty `test` file for a
// pre-release), plus the packages themselves and a plain release page for each version.
package com.telronix.stubs.updates

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateFeedStandIn(private val dir: File, port: Int = 0) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8)
    private val base get() = "http://127.0.0.1:${http.address.port}"

    /** The address to give the app as `-Dtelronix.updateFeed=`. */
    val feedUrl: String get() = "$base/feed.json"

    /** The User-Agent of each feed request, oldest first. */
    val agents = mutableListOf<String>()

    init {
        http.createContext("/feed.json") { ex ->
            synchronized(agents) { agents += ex.requestHeaders.getFirst("User-Agent").orEmpty() }
            ex.reply(200, "application/json", feed().toString(1).toByteArray())
        }
        http.createContext("/files/") { ex ->
            val file = File(dir, ex.requestURI.path.removePrefix("/files/")).takeIf { it.isFile && it.canonicalPath.startsWith(dir.canonicalPath) }
            if (file == null) ex.reply(404, "text/plain", "no such file".toByteArray())
            else ex.reply(200, "application/octet-stream", file.readBytes())
        }
        http.createContext("/releases/") { ex ->
            val version = ex.requestURI.path.removePrefix("/releases/")
            val notes = File(File(dir, version), "notes.md").takeIf { it.isFile }?.readText().orEmpty()
            ex.reply(200, "text/plain", "TelroNix $version\n\n$notes".toByteArray())
        }
        http.start()
    }

    /** The feed as it stands in the folder now. */
    private fun feed(): JSONObject = JSONObject().put("releases", JSONArray(
        dir.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }.map { release ->
            val assets = JSONObject()
            release.listFiles { f -> f.isFile }.orEmpty().forEach { file ->
                tag(file.name)?.let { tag ->
                    assets.put(tag, JSONObject().put("url", "$base/files/${release.name}/${file.name}")
                        .put("size", file.length()).put("sha256", sha256(file)))
                }
            }
            JSONObject().put("version", release.name).put("page", "$base/releases/${release.name}")
                .put("notes", File(release, "notes.md").takeIf { it.isFile }?.readText().orEmpty())
                .put("test", File(release, "test").exists()).put("assets", assets)
        },
    ))

    override fun close() = http.stop(0)

    companion object {
        /** The feed's package tag for a file name, or null for anything that is no package. */
        fun tag(name: String): String? = when {
            name.endsWith(".deb") -> "linux-deb"
            name.endsWith(".rpm") -> "linux-rpm"
            name.endsWith(".AppImage") -> "linux-appimage"
            name.endsWith(".msi") -> "windows-msi"
            name.endsWith(".dmg") -> "macos-dmg"
            else -> null
        }

        private fun sha256(file: File) =
            MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

        private fun HttpExchange.reply(code: Int, type: String, body: ByteArray) {
            responseHeaders.set("Content-Type", type)
            sendResponseHeaders(code, body.size.toLong())
            responseBody.use { it.write(body) }
        }

        /** Serves the folder given as the first argument; `-Dtelronix.standin.feedPort=PORT` fixes the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.firstOrNull() ?: error("usage: UpdateFeedStandIn <releases folder>"))
            val feed = UpdateFeedStandIn(dir, Integer.getInteger("telronix.standin.feedPort", 19_100))
            println("Update feed stand-in serving ${dir.absolutePath}")
            println("Start the app with -Dtelronix.updateFeed=${feed.feedUrl}")
            while (true) {
                Thread.sleep(5_000)
                synchronized(feed.agents) { if (feed.agents.isNotEmpty()) println("feed read by ${feed.agents.last()} (${feed.agents.size} times)") }
            }
        }
    }
}
