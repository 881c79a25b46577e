/*
 * Builds mDNS packets by hand, using the name encoding that MdnsPacket writes, and checks two
 * things: that parse and devices turn a Cast answer into one device, and that the finder's own
 * query parses to nothing.
 */
package com.telronix.desktop.cast

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MdnsPacketTest {

    /**
     * Writes a 16-bit value big-endian, high byte first, as DNS header and record fields are laid
     * out.
     */
    private fun ByteArrayOutputStream.u16(v: Int) { write(v shr 8); write(v and 0xFF) }

    private fun ByteArrayOutputStream.record(name: String, type: Int, data: ByteArray) {
        MdnsPacket.writeName(this, name)
        // After the name come the type, class 1 (IN), the TTL as two 16-bit halves giving 120
        // seconds, the data length, then the data.
        u16(type); u16(1); u16(0); u16(120); u16(data.size); write(data)
    }

    private fun name(n: String) = ByteArrayOutputStream().also { MdnsPacket.writeName(it, n) }.toByteArray()

    /** A Cast device's answer (PTR, SRV, TXT, A) is turned into one device with its TXT name and SRV port. */
    @Test
    fun answerBecomesDevice() {
        val instance = "Living-abc._googlecast._tcp.local"
        val out = ByteArrayOutputStream()
        // Header: id 0, flags 0x8400 (response plus authoritative), no questions, four answers, no
        // authority or additional records.
        out.u16(0); out.u16(0x8400); out.u16(0); out.u16(4); out.u16(0); out.u16(0)
        out.record("_googlecast._tcp.local", MdnsPacket.PTR, name(instance))
        // SRV data: priority 0, weight 0, port 0x1F4A = 8010, then the target host name.
        out.record(instance, MdnsPacket.SRV, byteArrayOf(0, 0, 0, 0, 0x1F, 0x4A) + name("host.local"))
        val txt = ByteArrayOutputStream().apply {
            for (e in listOf("id=abc", "fn=Living Room", "md=Chromecast", "ca=4101")) { write(e.length); write(e.toByteArray()) }
        }.toByteArray()
        out.record(instance, MdnsPacket.TXT, txt)
        out.record("host.local", MdnsPacket.A, byteArrayOf(127, 0, 0, 9))

        val devices = MdnsPacket.devices(MdnsPacket.parse(out.toByteArray()), null)
        assertEquals(1, devices.size)
        val d = devices.single()
        assertEquals("abc", d.id)
        assertEquals("Living Room", d.name)
        assertEquals(8010, d.port)
        assertEquals(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 9)), d.address)
    }

    /** A query (no answer bit) parses to nothing, so the finder ignores its own question. */
    @Test
    fun queryIsNotAnAnswer() {
        assertTrue(MdnsPacket.parse(MdnsPacket.query("_googlecast._tcp.local")).isEmpty())
    }
}
