package com.telronix.cast

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

/** Builds small Matroska files for the tests: a real header, then filler where clusters would be. */
object TestMedia {
    /** An EBML element with a two-byte size. */
    fun el(id: Long, vararg body: ByteArray): ByteArray {
        val content = ByteArrayOutputStream().apply { body.forEach(::write) }.toByteArray()
        val idBytes = ByteBuffer.allocate(8).putLong(id).array().dropWhile { it == 0.toByte() }.toByteArray()
        return idBytes + byteArrayOf((0x40 or (content.size shr 8)).toByte(), content.size.toByte()) + content
    }

    fun uint(id: Long, v: Int) = el(id, byteArrayOf((v shr 8).toByte(), v.toByte()))

    fun text(id: Long, s: String) = el(id, s.toByteArray())

    fun track(n: Int, type: Int, codec: String, extra: ByteArray = ByteArray(0)) =
        el(0xAE, uint(0xD7, n), uint(0x83, type), text(0x86, codec), extra)

    /** A Matroska file of [durationMs] holding [tracks], padded to [size] bytes. */
    fun mkv(durationMs: Float, vararg tracks: ByteArray, size: Int = 0): File {
        val info = el(0x1549A966, el(0x4489, ByteBuffer.allocate(4).putFloat(durationMs).array()))
        val head = el(0x1A45DFA3, text(0x4282, "matroska")) + el(0x18538067, info, el(0x1654AE6B, *tracks))
        return File.createTempFile("clip", ".mkv").apply {
            writeBytes(head + ByteArray((size - head.size).coerceAtLeast(0)))
            deleteOnExit()
        }
    }

    /** One minute of 720p H.264 with AAC sound. */
    fun clip(): File = mkv(60_000f, track(1, 1, "V_MPEG4/ISO/AVC", el(0xE0, uint(0xB0, 1280), uint(0xBA, 720))),
        track(2, 2, "A_AAC"), size = 200_000)
}
