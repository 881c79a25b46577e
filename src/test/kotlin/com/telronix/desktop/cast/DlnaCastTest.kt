package com.telronix.desktop.cast

import com.telronix.cast.CastRoute
import com.telronix.cast.CastServer
import com.telronix.cast.CastStreams
import com.telronix.cast.FileCastSource
import com.telronix.cast.LanAddress
import com.telronix.cast.MediaProbe
import com.telronix.cast.dlna.DlnaDiscovery
import com.telronix.cast.dlna.dlnaServing
import com.telronix.i18n.L
import com.telronix.stubs.cast.DlnaRendererStandIn
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DlnaCastTest {
    private val renderer = DlnaRendererStandIn(plays = listOf("video/mp4"))
    private val video = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(200_000) { it.toByte() }); deleteOnExit() }
    private val probe = MediaProbe("mp4", 60_000, MediaProbe.Video("h264", 1280, 720), emptyList(), emptyList())

    @AfterTest
    fun close() = renderer.close()

    /** Finds the renderer over SSDP and connects to it. */
    private suspend fun connect(): Pair<Receiver, CastStreams> {
        System.setProperty("telronix.ssdp", renderer.ssdpAddress)
        val finder = CastFinder(MutableStateFlow(emptyList()), {}, {}) { DlnaDiscovery(it) }
        finder.start()
        val target = withTimeout(8_000) { finder.devices.first { it.isNotEmpty() } }.single()
        finder.stop()
        assertEquals(ReceiverKind.Dlna, target.kind)
        assertEquals("Stand-in Renderer", target.name)
        val receiver = Receiver.of(target)
        receiver.connect()
        val server = CastServer(LanAddress.forReceiver(target.address)!!, receiver.allowedClient!!).apply { start() }
        return receiver to CastStreams(server, ::dlnaServing)
    }

    private fun load(url: String, mime: String) = ReceiverLoad(url, mime, "Clip", "", 60_000, 0, true, false, true)

    /** Found over SSDP, loaded, then paused, moved and turned down over SOAP. */
    @Test
    fun castToRenderer() = runBlocking {
        val (receiver, streams) = connect()
        assertEquals(0.3, receiver.volume.value.level)
        val published = streams.publish(FileCastSource(video), probe, CastRoute.Direct, 0, "clip.mp4")
        assertEquals(ReceiverAnswer.Loaded, receiver.load(load(published.url, published.mime)))
        withTimeout(5_000) { receiver.media.first { it.playing } }

        receiver.pause()
        withTimeout(5_000) { receiver.media.first { it.playerState == "PAUSED" } }
        receiver.seek(30_000)
        withTimeout(5_000) { receiver.media.first { it.currentTimeMs >= 30_000 } }
        receiver.setVolume(0.4)
        withTimeout(5_000) { while (renderer.volume != 40) kotlinx.coroutines.delay(50) }
        receiver.close()
    }

    /** A type the renderer doesn't play comes back as UPnP error 714, shown as a refused type. */
    @Test
    fun refusedTypeIsExplained() = runBlocking {
        val (receiver, streams) = connect()
        val published = streams.publish(FileCastSource(video), probe, CastRoute.Direct, 0, "clip.mp4")
        assertEquals(ReceiverAnswer.Refused(L.castRefusedType), receiver.load(load(published.url, "video/x-matroska")))
        assertEquals(L.castRefusedType, receiver.lastError)
        receiver.close()
    }
}
