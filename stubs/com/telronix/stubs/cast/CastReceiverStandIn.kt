// Stand-in for a Google Cast device running the Default Media Receiver: it answers mDNS
// queries for _googlecast._tcp.local on a loopback UDP port, and takes TLS connections speaking
// the Cast channel (length-prefixed protobuf frames) with the connection, heartbeat, receiver and
// media namespaces. It fetches the media it is told to load and keeps a play clock for the
// position it reports; it decodes nothing.
package com.telronix.stubs.cast

import com.telronix.desktop.cast.CastMessage
import com.telronix.desktop.cast.MdnsPacket
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import org.json.JSONArray
import org.json.JSONObject

class CastReceiverStandIn(
    val name: String = "Stand-in Cast",
    val model: String = "Chromecast",
    port: Int = 0,
    mdnsPort: Int = 0,
    /** Where its Cast channel listens, as its mDNS answer says: a device of its own, apart from other stand-ins. */
    private val host: InetAddress = InetAddress.getLoopbackAddress(),
) : AutoCloseable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = tls().serverSocketFactory.createServerSocket(port, 8, host) as SSLServerSocket
    private val mdns = DatagramSocket(InetSocketAddress(loopback, mdnsPort))
    private val links = CopyOnWriteArrayList<Link>()

    /** `host:port` to give the app as `-Dtelronix.mdns=`. */
    val mdnsAddress get() = "${loopback.hostAddress}:${mdns.localPort}"
    val port get() = server.localPort

    @Volatile var session: String? = null; private set
    private val transport = "web-7"
    @Volatile var level = 0.5; private set
    @Volatile var muted = false; private set

    // The loaded media and its play clock.
    @Volatile var playerState = "IDLE"; private set
    @Volatile var contentId: String? = null; private set
    private var idleReason: String? = null
    private var mediaSession = 0
    private var positionS = 0.0
    private var since = 0L
    private var rate = 1.0
    private var durationS = 0.0
    private var media = JSONObject()
    private var active = JSONArray()

    /** Bytes fetched from the loaded media so far. */
    @Volatile var fetched = 0L; private set

    init {
        thread("stand-in-cast-accept") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { return@thread }
                Link(socket).also { links += it; thread("stand-in-cast-link") { it.run() } }
            }
        }
        thread("stand-in-mdns", ::answerQueries)
        thread("stand-in-cast-clock") {
            while (!server.isClosed) {
                Thread.sleep(500)
                synchronized(this) {
                    if (playerState == "PLAYING" && durationS > 0 && position() >= durationS) {
                        positionS = durationS; playerState = "IDLE"; idleReason = "FINISHED"
                        broadcastMedia()
                    }
                }
            }
        }
    }

    private inner class Link(private val socket: Socket) {
        private val out: OutputStream = socket.getOutputStream()

        @Synchronized
        fun send(from: String, to: String, namespace: String, body: JSONObject) =
            runCatching { CastMessage.write(out, CastMessage(from, to, namespace, body.toString())) }

        fun run() {
            try {
                val input = socket.getInputStream()
                while (true) {
                    val m = CastMessage.read(input) ?: break
                    val body = JSONObject(m.payload ?: continue)
                    handle(this, m, body)
                }
            } catch (_: IOException) {
            } finally {
                links -= this
                runCatching { socket.close() }
            }
        }
    }

    private fun handle(link: Link, m: CastMessage, body: JSONObject) = synchronized(this) {
        val requestId = body.optInt("requestId")
        fun reply(namespace: String, answer: JSONObject) =
            link.send(m.destinationId, m.sourceId, namespace, answer.apply { if (requestId != 0) put("requestId", requestId) })
        // CONNECT and any other connection-namespace message go unread, so a sender can talk
        // without connecting first, and device-authentication challenges get no reply. A Cast
        // device needs a CONNECT on a virtual connection first and answers the auth challenge.
        when (m.namespace) {
            // The stub only answers a PING. It never sends PINGs of its own and never drops a
            // silent connection, whereas a Cast device pings its senders and closes a connection
            // that stops answering.
            HEARTBEAT -> if (body.optString("type") == "PING") reply(HEARTBEAT, JSONObject().put("type", "PONG"))
            RECEIVER -> when (body.optString("type")) {
                "GET_STATUS" -> reply(RECEIVER, receiverStatus())
                "LAUNCH" -> {
                    if (body.optString("appId") == APP) session = session ?: "session-${System.nanoTime()}"
                    reply(RECEIVER, receiverStatus())
                }
                "STOP" -> {
                    session = null; playerState = "IDLE"; contentId = null
                    links.forEach { it.send(transport, "*", CONNECTION, JSONObject().put("type", "CLOSE")) }
                    links.forEach { it.send("receiver-0", "*", RECEIVER, receiverStatus()) }
                }
                "SET_VOLUME" -> {
                    val v = body.optJSONObject("volume") ?: JSONObject()
                    if (v.has("level")) level = v.getDouble("level")
                    if (v.has("muted")) muted = v.getBoolean("muted")
                    links.forEach { it.send("receiver-0", "*", RECEIVER, receiverStatus()) }
                }
            }
            MEDIA -> if (m.destinationId == transport && session != null) {
                val answer = media(body) ?: return@synchronized reply(MEDIA, JSONObject().put("type", "LOAD_FAILED"))
                reply(MEDIA, answer)
            }
        }
    }

    /** Applies one media command and answers with the media status, or null when a load failed. */
    private fun media(body: JSONObject): JSONObject? {
        // A SEEK's resumeState is not read here, so playing or paused stays as it was. A Cast
        // receiver can start or pause play as part of the seek.
        when (body.optString("type")) {
            "LOAD" -> {
                val loaded = body.getJSONObject("media")
                val url = loaded.optString("contentId")
                if (!reachable(url)) return null
                media = loaded
                contentId = url
                mediaSession++
                durationS = loaded.optDouble("duration", 0.0)
                positionS = body.optDouble("currentTime", 0.0)
                since = System.nanoTime()
                playerState = if (body.optBoolean("autoplay", true)) "PLAYING" else "PAUSED"
                idleReason = null
                if ("mpegurl" in loaded.optString("contentType")) media.put("tracks", hlsTracks(url))
                active = body.optJSONArray("activeTrackIds")
                    ?: JSONArray(listOfNotNull(media.optJSONArray("tracks")?.let { t -> (0 until t.length()).map(t::getJSONObject) }
                        ?.firstOrNull { it.optString("type") == "AUDIO" }?.getLong("trackId")))
                fetched = 0
                thread("stand-in-cast-fetch") { drain(url) }
            }
            // A finished item stays loaded: play starts it again from where a seek put it.
            "PLAY" -> if (playerState == "PAUSED" || idleReason == "FINISHED") { since = System.nanoTime(); playerState = "PLAYING"; idleReason = null }
            "PAUSE" -> if (playerState == "PLAYING") { positionS = position(); playerState = "PAUSED" }
            "SEEK" -> { positionS = body.optDouble("currentTime", positionS); since = System.nanoTime() }
            "STOP" -> { playerState = "IDLE"; idleReason = "CANCELLED"; contentId = null }
            "SET_PLAYBACK_RATE" -> { positionS = position(); since = System.nanoTime(); rate = body.optDouble("playbackRate", 1.0) }
            "EDIT_TRACKS_INFO" -> active = body.optJSONArray("activeTrackIds") ?: active
        }
        return mediaStatus()
    }

    private fun position() = if (playerState == "PLAYING") positionS + (System.nanoTime() - since) / 1e9 * rate else positionS

    private fun mediaStatus(): JSONObject {
        val status = JSONObject()
            .put("mediaSessionId", mediaSession).put("playerState", playerState).put("currentTime", position())
            .put("playbackRate", rate).put("supportedMediaCommands", 0x3FFF).put("activeTrackIds", active)
            .put("media", media)
        idleReason?.let { status.put("idleReason", it) }
        return JSONObject().put("type", "MEDIA_STATUS").put("status", JSONArray().put(status))
    }

    private fun broadcastMedia() = links.forEach { it.send(transport, "*", MEDIA, mediaStatus()) }

    private fun receiverStatus(): JSONObject {
        val apps = JSONArray()
        session?.let {
            apps.put(JSONObject().put("appId", APP).put("displayName", "Default Media Receiver")
                .put("sessionId", it).put("transportId", transport))
        }
        return JSONObject().put("type", "RECEIVER_STATUS").put("status", JSONObject().put("applications", apps)
            .put("volume", JSONObject().put("level", level).put("muted", muted).put("controlType", "attenuation")))
    }

    /** The audio and subtitle renditions of an HLS master playlist, as the receiver lists its tracks. */
    private fun hlsTracks(url: String): JSONArray {
        val master = runCatching { URL(url).readText() }.getOrDefault("")
        val tracks = master.lines().filter { it.startsWith("#EXT-X-MEDIA:") }.mapIndexed { i, line ->
            fun attr(key: String) = Regex("$key=\"([^\"]*)\"").find(line)?.groupValues?.get(1)
            JSONObject().put("trackId", i + 1).put("type", if ("TYPE=AUDIO" in line) "AUDIO" else "TEXT")
                .put("name", attr("NAME")).put("language", attr("LANGUAGE")).put("trackContentId", attr("URI"))
        }
        return JSONArray(tracks)
    }

    private fun reachable(url: String) = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 3_000; c.readTimeout = 10_000
        c.setRequestProperty("Range", "bytes=0-1023")
        c.inputStream.use { it.read(ByteArray(1024)) } > 0
    }.getOrDefault(false)

    private fun drain(url: String) = runCatching {
        URL(url).openStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (contentId == url) { val n = input.read(buffer); if (n < 0) break; fetched += n }
        }
    }

    private fun answerQueries() {
        val buffer = ByteArray(1500)
        while (!mdns.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { mdns.receive(packet) } catch (_: IOException) { return }
            // Only queries (QR bit clear) that ask for Cast devices.
            if (packet.length < 12 || buffer[2].toInt() and 0x80 != 0) continue
            if ("_googlecast" !in String(buffer, 0, packet.length, Charsets.ISO_8859_1)) continue
            val answer = mdnsAnswer()
            runCatching { mdns.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }

    private fun mdnsAnswer(): ByteArray {
        val instance = "StandIn-${server.localPort}._googlecast._tcp.local"
        val out = ByteArrayOutputStream()
        fun u16(v: Int) { out.write(v shr 8); out.write(v and 0xFF) }
        fun name(n: String) = ByteArrayOutputStream().also { MdnsPacket.writeName(it, n) }.toByteArray()
        fun record(owner: String, type: Int, data: ByteArray) {
            MdnsPacket.writeName(out, owner); u16(type); u16(1); u16(0); u16(120); u16(data.size); out.write(data)
        }
        u16(0); u16(0x8400); u16(0); u16(4); u16(0); u16(0)
        record("_googlecast._tcp.local", MdnsPacket.PTR, name(instance))
        record(instance, MdnsPacket.SRV, byteArrayOf(0, 0, 0, 0, (port shr 8).toByte(), port.toByte()) + name("standin.local"))
        val txt = ByteArrayOutputStream()
        for (e in listOf("id=standin${server.localPort}", "fn=$name", "md=$model", "ca=4101", "rs=")) {
            val b = e.toByteArray(); txt.write(b.size); txt.write(b)
        }
        record(instance, MdnsPacket.TXT, txt.toByteArray())
        record("standin.local", MdnsPacket.A, host.address)
        return out.toByteArray()
    }

    override fun close() {
        contentId = null
        runCatching { server.close() }
        mdns.close()
        links.forEach { runCatching { it.send(transport, "*", CONNECTION, JSONObject().put("type", "CLOSE")) } }
    }

    companion object {
        private const val APP = "CC1AD845"
        private const val CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        private const val HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        private const val RECEIVER = "urn:x-cast:com.google.cast.receiver"
        private const val MEDIA = "urn:x-cast:com.google.cast.media"

        private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

        /** A throwaway self-signed certificate made with the JDK's keytool, as Cast devices present their own. */
        private fun tls(): SSLContext {
            val dir = Files.createTempDirectory("cast-stand-in").toFile()
            val store = File(dir, "cast.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val done = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "cast", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=cast-stand-in", "-validity", "7", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", "standin", "-keypass", "standin",
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            check(done == 0) { "keytool failed" }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "standin".toCharArray()) } }
            dir.deleteRecursively()
            val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "standin".toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        }

        /** Runs a stand-in Cast device until stopped: `-Dtelronix.standin.mdns=PORT` fixes its mDNS port. */
        @JvmStatic
        fun main(args: Array<String>) {
            // On 127.0.0.2, so the app doesn't take it for the DLNA stand-in on 127.0.0.1 (the picker
            // shows a device answering both protocols once, by address).
            val device = CastReceiverStandIn(mdnsPort = Integer.getInteger("telronix.standin.mdns", 19_001), host = InetAddress.getByName("127.0.0.2"))
            println("Cast receiver stand-in '${device.name}' on TLS port ${device.port}, answering mDNS at ${device.mdnsAddress}")
            println("Start the app with -Dtelronix.mdns=${device.mdnsAddress}")
            while (true) {
                Thread.sleep(5_000)
                println("app=${device.session != null} state=${device.playerState} volume=${device.level} muted=${device.muted} fetched=${device.fetched} media=${device.contentId}")
            }
        }
    }
}
