/*
 * Turns Cast messages into framed bytes and back, writing the protobuf wire format directly. write
 * builds the body in a buffer using the varint and string-field helpers, then sends the body's
 * byte count as four big-endian bytes, the body and a flush. read takes that count, refuses
 * anything outside 0..MAX_FRAME and reads exactly that many bytes. It then walks the fields by
 * key, keeping the four string fields and skipping varints. Any wire type other than varint or
 * length-delimited stops the read with an IOException.
 */
package com.telronix.desktop.cast

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * One message on the Cast channel: the protobuf `CastMessage` (CASTV2), sent after a 4-byte
 * big-endian length. Only string payloads are used (every namespace here speaks JSON), so a
 * binary payload reads back as a null [payload].
 */
class CastMessage(
    val sourceId: String,
    val destinationId: String,
    val namespace: String,
    val payload: String?,
) {
    companion object {
        /** Cast refuses frames above 64 KiB; a larger length means the stream is out of step. */
        private const val MAX_FRAME = 65_536

        // Field numbers of the protobuf message.
        private const val PROTOCOL_VERSION = 1
        private const val SOURCE_ID = 2
        private const val DESTINATION_ID = 3
        private const val NAMESPACE = 4
        private const val PAYLOAD_TYPE = 5
        private const val PAYLOAD_UTF8 = 6

        fun write(out: OutputStream, message: CastMessage) {
            val body = ByteArrayOutputStream()
            // protocol_version CASTV2_1_0 (0) and payload_type STRING (0) are required fields.
            body.varintField(PROTOCOL_VERSION, 0)
            body.stringField(SOURCE_ID, message.sourceId)
            body.stringField(DESTINATION_ID, message.destinationId)
            body.stringField(NAMESPACE, message.namespace)
            body.varintField(PAYLOAD_TYPE, 0)
            // A null payload leaves the field out, which read turns back into a null payload.
            message.payload?.let { body.stringField(PAYLOAD_UTF8, it) }
            val bytes = body.toByteArray()
            val n = bytes.size
            // Each shift keeps one byte, high first: a 300-byte body is prefixed 00 00 01 2C.
            out.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
            out.write(bytes)
            out.flush()
        }

        /** Reads one message; null when the stream ends cleanly before a new frame. */
        fun read(input: InputStream): CastMessage? {
            val data = DataInputStream(input)
            val length = try {
                data.readInt()
            } catch (_: EOFException) {
                return null
            }
            if (length < 0 || length > MAX_FRAME) throw IOException("Bad frame length $length")
            // readFully waits for the whole frame and throws EOFException if the stream ends
            // first.
            val frame = ByteArray(length).also { data.readFully(it) }

            // A field missing from the frame stays an empty string, and a missing payload stays
            // null.
            var source = ""
            var destination = ""
            var namespace = ""
            var payload: String? = null
            var at = 0
            // Seven bits per byte, lowest group first, with the high bit set on every byte but the
            // last: AC 02 gives 0x2C or (2 shl 7) = 300.
            fun varint(): Long {
                var value = 0L
                var shift = 0
                while (true) {
                    if (at >= frame.size) throw IOException("Truncated varint")
                    val b = frame[at++].toInt()
                    value = value or ((b and 0x7F).toLong() shl shift)
                    if (b and 0x80 == 0) return value
                    shift += 7
                }
            }
            while (at < frame.size) {
                // The low three bits are the wire type and the rest is the field number: key 0x22
                // is field 4, type 2.
                val key = varint().toInt()
                when (key and 7) {
                    // Varint fields such as the protocol version and payload type are read past,
                    // and their values are dropped.
                    0 -> varint()
                    2 -> {
                        val n = varint().toInt()
                        if (n < 0 || at + n > frame.size) throw IOException("Truncated field")
                        val text = String(frame, at, n, Charsets.UTF_8)
                        at += n
                        // A length-delimited field with any other number is read past and dropped,
                        // which leaves the payload null.
                        when (key ushr 3) {
                            SOURCE_ID -> source = text
                            DESTINATION_ID -> destination = text
                            NAMESPACE -> namespace = text
                            PAYLOAD_UTF8 -> payload = text
                        }
                    }
                    else -> throw IOException("Unexpected wire type in field ${key ushr 3}")
                }
            }
            return CastMessage(source, destination, namespace, payload)
        }

        private fun ByteArrayOutputStream.varint(value: Int) {
            var v = value
            while (v and 0x7F.inv() != 0) {
                write((v and 0x7F) or 0x80)
                v = v ushr 7
            }
            write(v)
        }

        private fun ByteArrayOutputStream.varintField(field: Int, value: Int) {
            // Wire type 0 adds nothing to the key, so field 1 is written as 0x08.
            varint(field shl 3)
            varint(value)
        }

        private fun ByteArrayOutputStream.stringField(field: Int, value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            // Type 2 is followed by the UTF-8 byte count, not the character count.
            varint((field shl 3) or 2)
            varint(bytes.size)
            write(bytes)
        }
    }
}
