// Stand-in for the online metadata services com.telronix.online.OnlineMetadata calls: TMDB's API v3
// (search, film and show details with ids and logos, a season's episodes) and its image host, OMDb
// (IMDb ratings) and IntroDB (skip segments). It answers on loopback from a catalogue folder:
// `catalogue.json` (the keys it accepts and the works, see README) and `images/` with the pictures.
// The catalogue is read again on every request, so it can be edited while the stand-in runs.
package com.telronix.stubs.online

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class MetadataStandIn(private val dir: File, port: Int = 0) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8)
    private val base get() = "http://127.0.0.1:${http.address.port}"

    /** The system properties that point the app here. */
    val properties: Map<String, String>
        get() = mapOf("telronix.tmdb.url" to "$base/tmdb/3", "telronix.tmdb.images" to "$base/images",
            "telronix.omdb.url" to "$base/omdb", "telronix.introdb.url" to "$base/introdb")

    /** The paths asked for, oldest first (keys left out). */
    val requests = mutableListOf<String>()

    init {
        http.createContext("/") { ex ->
            val path = ex.requestURI.path
            val q = params(ex)
            synchronized(requests) { requests += path }
            val cat = JSONObject(File(dir, "catalogue.json").readText())
            val works = cat.getJSONArray("works").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            val parts = path.trim('/').split('/')
            when {
                // The size segment of the image path is ignored and the file is found by its last
                // segment alone, so every size gives the same picture; TMDB's image host serves
                // images at /t/p/{size}/{file} and scales them to the size asked for.
                parts[0] == "images" -> File(dir, "images/" + parts.last()).takeIf { it.isFile }
                    ?.let { ex.reply(200, it.readBytes(), "image/" + it.extension) } ?: ex.reply(404, "{}")
                parts[0] == "tmdb" && q["api_key"] !in cat.keys("keys") ->
                    ex.reply(401, """{"status_code":7,"status_message":"Invalid API key: You must be granted a valid key."}""")
                // All matches come back on page 1, and the page, year and language parameters are
                // ignored; TMDB splits search results into pages of 20 and also returns
                // total_pages and total_results.
                parts[0] == "tmdb" && parts[2] == "search" -> {
                    val show = parts[3] == "tv"
                    val found = works.filter { it.optBoolean("show") == show && it.titles().any { n -> n.contains(q["query"].orEmpty(), true) } }
                    ex.reply(200, JSONObject().put("page", 1).put("results", JSONArray(found.map { summary(it) })).toString())
                }
                parts[0] == "tmdb" -> {
                    val show = parts[2] == "tv"
                    val work = works.firstOrNull { it.optBoolean("show") == show && it.optInt("id").toString() == parts[3] }
                    when {
                        work == null -> ex.reply(404, """{"status_code":34,"status_message":"The resource you requested could not be found."}""")
                        // external_ids and images are always in the details here, whatever
                        // append_to_response asks; TMDB adds them only when append_to_response
                        // names them.
                        parts.size > 5 -> {
                            val names = work.optJSONObject("seasons")?.optJSONArray(parts[5]) ?: JSONArray()
                            ex.reply(200, JSONObject().put("episodes", JSONArray((0 until names.length()).map {
                                JSONObject().put("episode_number", it + 1).put("name", names.getString(it))
                            })).toString())
                        }
                        else -> ex.reply(200, summary(work).put("genres", JSONArray(work.optJSONArray("genres")?.map { JSONObject().put("name", it) } ?: emptyList<Any>()))
                            .put("external_ids", JSONObject().put("imdb_id", work.opt("imdb")))
                            .put("images", JSONObject().put("logos", JSONArray(listOfNotNull(work.optString("logo").ifBlank { null }
                                ?.let { JSONObject().put("file_path", it).put("iso_639_1", "en") })))).toString())
                    }
                }
                // Only Response, Title and imdbRating are returned; OMDb also gives year, runtime,
                // plot, the Ratings array and other fields.
                parts[0] == "omdb" -> {
                    val work = works.firstOrNull { it.optString("imdb") == q["i"] }
                    when {
                        q["apikey"] !in cat.keys("omdbKeys") -> ex.reply(401, """{"Response":"False","Error":"Invalid API key!"}""")
                        work == null -> ex.reply(200, """{"Response":"False","Error":"Incorrect IMDb ID."}""")
                        else -> ex.reply(200, JSONObject().put("Response", "True").put("Title", work.getString("title"))
                            .put("imdbRating", work.optString("imdbRating", "N/A")).toString())
                    }
                }
                parts[0] == "introdb" -> {
                    val code = q["episode"]?.let { "S%02dE%02d".format(q["season"]!!.toInt(), it.toInt()) }.orEmpty()
                    val segments = works.firstOrNull { it.optString("imdb") == q["imdb_id"] }?.optJSONObject("segments")?.optJSONObject(code)
                    if (segments == null) ex.reply(404, """{"error":"not found"}""") else ex.reply(200, segments.toString())
                }
                else -> ex.reply(404, "{}")
            }
        }
        http.start()
    }

    /** A work as TMDB lists it in search results. */
    private fun summary(w: JSONObject): JSONObject {
        val show = w.optBoolean("show")
        val date = if (w.has("year")) "${w.getInt("year")}-01-01" else ""
        return JSONObject().put("id", w.getInt("id")).put(if (show) "name" else "title", w.getString("title"))
            .put(if (show) "original_name" else "original_title", w.optString("original_title", w.getString("title")))
            .put(if (show) "first_air_date" else "release_date", date).put("original_language", w.optString("language", "en"))
            .put("overview", w.optString("overview")).put("poster_path", w.opt("poster") ?: JSONObject.NULL)
            .put("backdrop_path", w.opt("backdrop") ?: JSONObject.NULL).put("vote_average", w.optDouble("rating", 0.0))
    }

    private fun JSONObject.titles(): List<String> = listOf(getString("title"), optString("original_title"))
    private fun JSONObject.keys(name: String): Set<String> = optJSONArray(name)?.map { it.toString() }?.toSet().orEmpty()

    override fun close() = http.stop(0)

    companion object {
        internal fun params(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
            .filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

        internal fun HttpExchange.reply(code: Int, body: String) = reply(code, body.toByteArray(), "application/json")

        internal fun HttpExchange.reply(code: Int, body: ByteArray, type: String) {
            responseHeaders.set("Content-Type", type)
            sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            responseBody.use { it.write(body) }
        }

        /** Serves the catalogue folder given as the first argument; `-Dtelronix.standin.metadataPort=PORT` fixes the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.firstOrNull() ?: error("usage: MetadataStandIn <catalogue folder>"))
            val standIn = MetadataStandIn(dir, Integer.getInteger("telronix.standin.metadataPort", 19_400))
            println("Metadata stand-in serving ${dir.absolutePath}; start the app with")
            println(standIn.properties.entries.joinToString(" ") { "-D${it.key}=${it.value}" })
        }
    }
}
