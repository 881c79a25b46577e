package com.telronix.desktop.cast

import com.telronix.cast.CastRoute
import com.telronix.cast.CastServer
import com.telronix.cast.CastStreams
import com.telronix.cast.FileCastSource
import com.telronix.cast.LanAddress
import com.telronix.cast.MediaProbe
import com.telronix.cast.TestMedia
import com.telronix.cast.dlna.DlnaDiscovery
import com.telronix.cast.dlna.dlnaServing
import com.telronix.i18n.L
import com.telronix.stubs.cast.DlnaRendererStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DlnaCastTest {
    /**
     * The renderer is found over SSDP (again when the search restarts) and connected (its volume
     * read); a type it doesn't play comes back as UPnP error 714, shown as a refused type.
     */
    @Test
    fun findConnectAndRefusedType() = runBlocking {
        DlnaRendererStandIn(plays = listOf("video/mp4")).use { renderer ->
            System.setProperty("telronix.ssdp", renderer.ssdpAddress)
            val finder = CastFinder(MutableStateFlow(emptyList()), {}, {}) { DlnaDiscovery(it) }
            finder.start()
            val target = withTimeout(8_000) { finder.devices.first { it.isNotEmpty() } }.single()
            // The picker opened again while still searching: its list starts empty and the renderer comes back.
            finder.start()
            withTimeout(8_000) { finder.devices.first { it.isNotEmpty() } }
            finder.stop()
            System.clearProperty("telronix.ssdp")
            assertEquals(ReceiverKind.Dlna, target.kind)
            assertEquals("Stand-in Renderer", target.name)

            val receiver = Receiver.of(target)
            receiver.connect()
            assertEquals(0.3, receiver.volume.value.level)
            val server = CastServer(LanAddress.forReceiver(target.address)!!, receiver.allowedClient!!).apply { start() }
            val clip = FileCastSource(TestMedia.clip())
            val published = CastStreams(server, ::dlnaServing).publish(clip, MediaProbe.of(clip, "clip.mkv"), CastRoute.Direct, 0, "clip.mkv")
            val load = ReceiverLoad(published.url, published.mime, "Clip", "", 60_000, 0, true, false, true)
            assertEquals(ReceiverAnswer.Refused(L.castRefusedType), receiver.load(load))
            assertEquals(L.castRefusedType, receiver.lastError)
            receiver.close()
            server.stop()
        }
    }
}
