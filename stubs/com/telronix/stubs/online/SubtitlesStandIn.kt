// Stand-in for the subtitle services com.telronix.online.OnlineSubtitles calls: OpenSubtitles' REST
// API (login and logout, search by movie hash / IMDb / TMDB id / query, downloads counted against a
// daily quota, with fewer for callers not signed in), SubDL (search with an API key, zipped files)
// and Msone (status, search, files). It answers on loopback from a folder: `subtitles.json` (keys,
// accounts, Msone's state and the subtitles, see README) and the subtitle files it names. The
// folder is read again on every request, so Msone can be switched off while it runs.
package com.telronix.stubs.online

import com.sun.net.httpserver.HttpServer
import com.telronix.stubs.online.MetadataStandIn.Companion.params
import com.telronix.stubs.online.MetadataStandIn.Companion.reply
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SubtitlesStandIn(private val dir: File, port: Int = 0) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8)
    private val base get() = "http://127.0.0.1:${http.address.port}"

    /** The system properties that point the app here (the app key is the first in `apiKeys`). */
    val properties: Map<String, String>
        get() = mapOf("telronix.opensubtitles.url" to "$base/opensubtitles/api/v1", "telronix.subdl.url" to "$base/subdl/api/v1",
            "telronix.subdl.files" to "$base/subdl-dl", "telronix.msone.url" to "$base/msone",
            "telronix.opensubtitles.key" to catalogue().getJSONArray("apiKeys").getString(0))

    // Signed-in tokens to user names, and downloads made today per user ("" for those not signed in).
    private val tokens = mutableMapOf<String, String>()
    /**
     * Counts last for the whole run and never fall back at the reset_time_utc the replies report,
     * and every caller who is not signed in shares the "" count; OpenSubtitles restores quotas
     * daily and counts anonymous downloads per client address.
     */
    private val used = mutableMapOf<String, Int>()

    init {
        http.createContext("/") { ex ->
            val q = params(ex)
            val cat = catalogue()
            val subs = cat.getJSONArray("subtitles").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            val path = ex.requestURI.path
            val body = runCatching { JSONObject(String(ex.requestBody.readBytes())) }.getOrElse { JSONObject() }
            val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            synchronized(tokens) {
                when {
                    path.startsWith("/opensubtitles/files/") -> file(path.substringAfterLast('/'))?.let { ex.reply(200, it.readBytes(), "text/plain") } ?: ex.reply(404, "{}")
                    path.startsWith("/opensubtitles/") && ex.requestHeaders.getFirst("Api-Key") !in cat.strings("apiKeys") ->
                        ex.reply(403, """{"message":"You cannot consume this service","status":403}""")
                    // Tokens live only in memory, so a restart forgets every sign-in; the reply
                    // holds just token, status and a few user fields, fewer than OpenSubtitles'
                    // login reply.
                    path.endsWith("/login") -> {
                        val account = cat.getJSONArray("users").map { it as JSONObject }
                            .firstOrNull { it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password") }
                        if (account == null) ex.reply(401, """{"message":"Invalid username/password","status":401}""")
                        else {
                            val token = UUID.randomUUID().toString().also { tokens[it] = account.getString("username") }
                            ex.reply(200, JSONObject().put("token", token).put("status", 200).put("user", JSONObject()
                                .put("allowed_downloads", account.getInt("allowed")).put("level", "Sub leecher")
                                .put("remaining_downloads", account.getInt("allowed") - used.getOrDefault(account.getString("username"), 0))).toString())
                        }
                    }
                    path.endsWith("/logout") -> {
                        tokens.remove(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
                        ex.reply(200, """{"message":"token successfully destroyed","status":200}""")
                    }
                    // Without a languages parameter, only subtitles with no language match here,
                    // because the split gives a single empty entry; OpenSubtitles then searches
                    // all languages. The reply has no page, total_pages or per_page, while
                    // OpenSubtitles splits results into pages.
                    path.endsWith("/api/v1/subtitles") && path.startsWith("/opensubtitles") -> {
                        val found = subs.filter { s ->
                            s.optString("provider", "opensubtitles") == "opensubtitles" &&
                                s.optString("language") in q["languages"].orEmpty().split(',') &&
                                (q["machine_translated"] == "include" || !s.optBoolean("machine")) &&
                                (s.optString("hash") == q["moviehash"] || s.optString("imdb").removePrefix("tt") == q["imdb_id"] ||
                                    s.optString("tmdb") == q["tmdb_id"] || (q["query"] != null && s.optString("release").contains(q["query"]!!.replace(' ', '.'), true)))
                        }
                        ex.reply(200, JSONObject().put("total_count", found.size).put("data", JSONArray(found.map { s ->
                            JSONObject().put("id", s.getString("file")).put("type", "subtitle").put("attributes", JSONObject()
                                .put("language", s.getString("language")).put("release", s.optString("release"))
                                .put("download_count", s.optInt("downloads")).put("machine_translated", s.optBoolean("machine"))
                                .put("moviehash_match", s.optString("hash").isNotEmpty() && s.optString("hash") == q["moviehash"])
                                .put("files", JSONArray().put(JSONObject().put("file_id", subs.indexOf(s) + 1).put("file_name", s.getString("file")))))
                        })).toString())
                    }
                    // A sign-in this stand-in doesn't know (it forgets them on restart) has run out.
                    path.endsWith("/download") && user == null && ex.requestHeaders.getFirst("Authorization") != null ->
                        ex.reply(401, """{"message":"token expired","status":401}""")
                    path.endsWith("/download") -> {
                        val s = subs.getOrNull(body.optInt("file_id") - 1)
                        val who = user.orEmpty()
                        val allowed = if (user == null) cat.optInt("freeDownloads", 5) else cat.getJSONArray("users").map { it as JSONObject }
                            .first { it.getString("username") == user }.getInt("allowed")
                        val reset = LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString()
                        val left = allowed - used.getOrDefault(who, 0)
                        when {
                            s == null -> ex.reply(404, """{"message":"Invalid file_id","status":404}""")
                            left <= 0 -> ex.reply(406, JSONObject().put("requests", allowed).put("remaining", 0).put("reset_time_utc", reset)
                                .put("message", "You have downloaded your allowed $allowed subtitles for 24h.").toString())
                            else -> {
                                used[who] = used.getOrDefault(who, 0) + 1
                                ex.reply(200, JSONObject().put("link", "$base/opensubtitles/files/${s.getString("file")}").put("file_name", s.getString("file"))
                                    .put("requests", used[who]).put("remaining", left - 1).put("reset_time_utc", reset).toString())
                            }
                        }
                    }
                    path.startsWith("/subdl/") -> {
                        val found = subs.filter { s ->
                            s.optString("provider") == "subdl" && s.optString("language").uppercase() in q["languages"].orEmpty().split(',') &&
                                (s.optString("imdb") == q["imdb_id"] || s.optString("tmdb") == q["tmdb_id"] ||
                                    (q["film_name"] != null && s.optString("release").contains(q["film_name"]!!.replace(' ', '.'), true)))
                        }
                        if (q["api_key"] !in cat.strings("subdlKeys")) ex.reply(403, """{"status":false,"error":"Invalid API key"}""")
                        else ex.reply(200, JSONObject().put("status", true).put("subtitles", JSONArray(found.map { s ->
                            JSONObject().put("release_name", s.optString("release")).put("name", "SUBDL::${s.getString("file")}.zip")
                                .put("language", s.getString("language").uppercase()).put("url", "/subtitle/${s.getString("file")}.zip")
                        })).toString())
                    }
                    path.startsWith("/subdl-dl/subtitle/") -> file(path.substringAfterLast('/').removeSuffix(".zip"))
                        ?.let { ex.reply(200, zip(it), "application/zip") } ?: ex.reply(404, "{}")
                    path.startsWith("/msone/files/") -> file(path.substringAfterLast('/'))?.let { ex.reply(200, it.readBytes(), "text/plain") } ?: ex.reply(404, "{}")
                    path.startsWith("/msone/") -> {
                        val msone = cat.optJSONObject("msone") ?: JSONObject().put("state", "on")
                        when {
                            msone.optString("state") == "busy" -> ex.reply(503, "{}")
                            path.endsWith("/status") -> ex.reply(200, msone.toString())
                            else -> ex.reply(200, JSONObject().put("results", JSONArray(subs.filter { s ->
                                s.optString("provider") == "msone" && (s.optString("imdb") == q["imdb"] || s.optString("release").contains(q["q"].orEmpty().replace(' ', '.'), true))
                            }.map { s ->
                                JSONObject().put("title", s.optString("release")).put("release", s.optString("release"))
                                    .put("file", "$base/msone/files/${s.getString("file")}").put("page", "$base/msone/release/${s.getString("file")}")
                                    .put("translator", s.optString("translator")).put("translator_page", "$base/msone/translator/${s.optString("translator")}")
                            })).toString())
                        }
                    }
                    else -> ex.reply(404, "{}")
                }
            }
        }
        http.start()
    }

    private fun catalogue() = JSONObject(File(dir, "subtitles.json").readText())
    private fun JSONObject.strings(name: String) = optJSONArray(name)?.map { it.toString() }.orEmpty()
    private fun file(name: String) = File(dir, name).takeIf { it.isFile && it.parentFile.canonicalPath == dir.canonicalPath }

    private fun zip(file: File): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry(file.name))
            z.write(file.readBytes())
            z.closeEntry()
        }
    }.toByteArray()

    override fun close() = http.stop(0)

    companion object {
        /** Serves the folder given as the first argument; `-Dtelronix.standin.subtitlesPort=PORT` fixes the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.firstOrNull() ?: error("usage: SubtitlesStandIn <subtitles folder>"))
            val standIn = SubtitlesStandIn(dir, Integer.getInteger("telronix.standin.subtitlesPort", 19_300))
            println("Subtitles stand-in serving ${dir.absolutePath}; start the app with")
            println(standIn.properties.entries.joinToString(" ") { "-D${it.key}=${it.value}" })
        }
    }
}
