/*
 * Runs a real CastServer on loopback and publishes a 1000-byte temporary file through CastStreams
 * on the direct route, then fetches it over HTTP. The allowed predicate decides which client
 * addresses are served. After each test the last server started is stopped.
 */
package com.telronix.cast

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class CastServerTest {
    /**
     * Each byte equals its index, so any slice can be checked exactly.
     */
    private val bytes = ByteArray(1000) { it.toByte() }
    private val file = File.createTempFile("cast", ".mp4").apply { writeBytes(bytes); deleteOnExit() }
    private var server: CastServer? = null

    @AfterTest
    fun stop() { server?.stop() }

    private fun serve(allowed: (InetAddress) -> Boolean): String {
        val s = CastServer(InetAddress.getLoopbackAddress(), allowed).apply { start() }
        server = s
        return CastStreams(s).publish(FileCastSource(file), MediaProbe("mp4", 0, null, emptyList(), emptyList()),
            CastRoute.Direct, 0, "a.mp4").url
    }

    /** A byte range is answered with 206, the range's bytes and where they sit in the file. */
    @Test
    fun answersRanges() {
        val http = URL(serve { true }).openConnection() as HttpURLConnection
        http.setRequestProperty("Range", "bytes=990-")
        assertEquals(206, http.responseCode)
        assertEquals("bytes 990-999/1000", http.getHeaderField("Content-Range"))
        assertContentEquals(bytes.copyOfRange(990, 1000), http.inputStream.readBytes())
        // A range starting at the file length is unsatisfiable and gives null. The suffix "-100"
        // means the last 100 bytes: 1000 - 100 = 900, through 999.
        assertEquals(null, CastServer.parseRange("bytes=1000-", 1000))
        assertEquals(900L to 999L, CastServer.parseRange("bytes=-100", 1000))
    }

    /** Hosts other than the receiver are turned away. */
    @Test
    fun refusesOtherClients() {
        // The predicate rejects every address, loopback included, so the answer is 403.
        val http = URL(serve { false }).openConnection() as HttpURLConnection
        assertEquals(403, http.responseCode)
    }
}
