package com.telronix.desktop.cast

import com.telronix.cast.CastRoute
import com.telronix.cast.CastServer
import com.telronix.cast.CastStreams
import com.telronix.cast.FileCastSource
import com.telronix.cast.LanAddress
import com.telronix.cast.MediaProbe
import com.telronix.stubs.cast.CastReceiverStandIn
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CastReceiverTest {
    /** Found over mDNS, connected over TLS, the app launched, a video loaded, paused and turned down. */
    @Test
    fun castToCastDevice() = runBlocking {
        CastReceiverStandIn().use { device ->
            System.setProperty("telronix.mdns", device.mdnsAddress)
            val discovery = CastDiscovery()
            discovery.start()
            val found = withTimeout(8_000) { discovery.devices.first { it.isNotEmpty() } }.single()
            discovery.stop()
            System.clearProperty("telronix.mdns")
            assertEquals(device.port, found.port)

            val receiver = Receiver.of(CastTarget.of(found))
            receiver.connect()
            val server = CastServer(LanAddress.forReceiver(found.address)!!).apply { start() }
            val video = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(100_000)); deleteOnExit() }
            val probe = MediaProbe("mp4", 60_000, MediaProbe.Video("h264", 1280, 720), emptyList(), emptyList())
            val published = CastStreams(server).publish(FileCastSource(video), probe, CastRoute.Direct, 0, "clip.mp4")
            val load = ReceiverLoad(published.url, published.mime, "Clip", "", 60_000, 5_000, true, false, true)
            assertEquals(ReceiverAnswer.Loaded, receiver.load(load))
            assertEquals(published.url, device.contentId)
            withTimeout(5_000) { receiver.media.first { it.playing && it.currentTimeMs >= 5_000 } }

            receiver.pause()
            withTimeout(5_000) { receiver.media.first { it.playerState == "PAUSED" } }
            receiver.setVolume(0.25)
            withTimeout(5_000) { while (device.level != 0.25) delay(50) }
            receiver.stopReceiver()
            // stopReceiver ends the session on the device, so the test waits for device.session to
            // become null before stopping the server.
            withTimeout(5_000) { while (device.session != null) delay(50) }
            server.stop()
        }
    }
}
