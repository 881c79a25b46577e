/*
 * Builds an mDNS PTR query for a service and parses mDNS replies into PTR, SRV, TXT and A records,
 * which devices then joins into CastDevice values. Callers send the bytes from query, pass each
 * received datagram to parse, and hand the collected records plus the sender address to devices.
 * readName decodes names, following compression pointers, for questions, owner names and PTR/SRV
 * targets, and u16 reads every big-endian 16-bit field.
 */
package com.telronix.desktop.cast

import java.io.ByteArrayOutputStream
import java.net.InetAddress

/**
 * The small mDNS dialect Google Cast uses: one PTR query, and enough of a response parser to
 * turn `_googlecast._tcp.local` into hosts and `TXT` records.
 */
internal object MdnsPacket {

    /**
     * DNS resource record type codes, matched against each record's type field.
     */
    const val PTR = 12
    const val SRV = 33
    const val TXT = 16
    const val A = 1

    /** Builds a single PTR question with the `QU` bit set, asking for a unicast reply. */
    fun query(service: String): ByteArray {
        val out = ByteArrayOutputStream()
        // The 12-byte header has ID 0, flags 0 and one question, with zero answer, authority and
        // additional counts.
        out.write(byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        writeName(out, service)
        out.write(0)
        // The 0 written before this line is the type's high byte. 0x80 and 1 form class 0x8001,
        // which is IN with the top (QU) bit set.
        out.write(PTR); out.write(0x80); out.write(1)
        return out.toByteArray()
    }

    fun writeName(out: ByteArrayOutputStream, name: String) {
        // The trailing dot is trimmed, so "a.local." and "a.local" encode identically. Each label
        // is a length byte followed by its bytes.
        for (label in name.trimEnd('.').split('.')) {
            val b = label.toByteArray()
            out.write(b.size)
            out.write(b)
        }
        out.write(0)
    }

    sealed interface Record { val name: String }
    data class Ptr(override val name: String, val target: String) : Record
    data class Srv(override val name: String, val port: Int, val target: String) : Record
    data class Txt(override val name: String, val entries: Map<String, String>) : Record
    data class Address(override val name: String, val address: InetAddress) : Record

    fun parse(p: ByteArray): List<Record> {
        if (p.size < 12) return emptyList()
        // The top flags bit (QR) marks a response. Queries, including echoes of our own, yield no
        // records.
        if (u16(p, 2) and 0x8000 == 0) return emptyList()   // a query, not an answer

        val questions = u16(p, 4)
        // The answer, authority and additional sections are read as one run, so records from all
        // three are collected.
        val answers = u16(p, 6) + u16(p, 8) + u16(p, 10)
        var at = 12
        // Each question is skipped as its name plus 4 bytes of type and class.
        repeat(questions) { at = readName(p, at).second + 4 }

        val out = ArrayList<Record>()
        repeat(answers) {
            // A record needs 10 fixed bytes after its name: type, class, TTL and data length. A
            // truncated packet returns the records parsed so far.
            if (at + 10 > p.size) return out
            val (name, after) = readName(p, at)
            at = after
            if (at + 10 > p.size) return out
            val type = u16(p, at)
            val length = u16(p, at + 8)
            val data = at + 10
            if (data + length > p.size) return out
            when (type) {
                PTR -> out += Ptr(name, readName(p, data).first)
                // SRV data is priority(2), weight(2) and port(2), then the target, so the port is
                // at data+4.
                SRV -> out += Srv(name, u16(p, data + 4), readName(p, data + 6).first)
                TXT -> out += Txt(name, txt(p, data, data + length))
                A -> if (length == 4) {
                    out += Address(name, InetAddress.getByAddress(p.copyOfRange(data, data + 4)))
                }
            }
            // This advances by the declared length whether or not the type was recognised.
            at = data + length
        }
        return out
    }

    /**
     * Joins PTR/SRV/TXT/A into devices.  Instances without a `TXT` record are dropped; the address
     * comes from the `A` record named by the `SRV` target, falling back to [from].
     */
    fun devices(records: List<Record>, from: InetAddress?): List<CastDevice> {
        // Instances are the Cast-service PTR targets plus all SRV owner names, so a reply with SRV
        // and TXT but no PTR still counts. Comparisons ignore case.
        val instances = (records.filterIsInstance<Ptr>().filter { it.name.equals("_googlecast._tcp.local", true) }
            .map { it.target } + records.filterIsInstance<Srv>().map { it.name }).distinct()

        return instances.mapNotNull { instance ->
            val txt = records.filterIsInstance<Txt>().firstOrNull { it.name.equals(instance, true) }?.entries
                ?: return@mapNotNull null
            val srv = records.filterIsInstance<Srv>().firstOrNull { it.name.equals(instance, true) }
            // Without an SRV record or a matching A record, from is used. If from is null too, the
            // instance is dropped.
            val address = srv?.let { record ->
                records.filterIsInstance<Address>().firstOrNull { it.name.equals(record.target, true) }?.address
            } ?: from ?: return@mapNotNull null
            // For example, "Den-1._googlecast._tcp.local" with no usable fn gets the name "Den-1",
            // and with no SRV record the port is 8009.
            CastDevice(
                txt["id"]?.ifBlank { null } ?: instance,
                txt["fn"]?.ifBlank { null } ?: instance.substringBefore("._googlecast"),
                txt["md"].orEmpty(),
                address,
                srv?.port ?: 8009,
                txt["rs"].orEmpty(),
                txt["ca"]?.toIntOrNull() ?: 0,
            )
        }
    }

    private fun txt(p: ByteArray, from: Int, to: Int): Map<String, String> {
        val out = HashMap<String, String>()
        var at = from
        while (at < to) {
            val n = p[at++].toInt() and 0xFF
            // A length byte that runs past the record's end stops parsing.
            if (at + n > to) break
            val entry = String(p, at, n)
            at += n
            val eq = entry.indexOf('=')
            // Entries lacking '=' or with an empty key are skipped. Keys are lowercased, and a
            // later duplicate overwrites an earlier one.
            if (eq > 0) out[entry.substring(0, eq).lowercase()] = entry.substring(eq + 1)
        }
        return out
    }

    /** Reads a possibly compressed name, returning it and the offset after the original span. */
    fun readName(p: ByteArray, start: Int): Pair<String, Int> {
        val labels = ArrayList<String>()
        var at = start
        // end holds the offset just after the first pointer, where the caller resumes. Without a
        // pointer, the caller resumes after the zero terminator.
        var end = -1
        var jumps = 0
        while (at < p.size) {
            val n = p[at].toInt() and 0xFF
            when {
                n == 0 -> { at++; break }
                n and 0xC0 == 0xC0 -> {
                    if (at + 1 >= p.size) break
                    if (end < 0) end = at + 2
                    // The offset is the low 6 bits of this byte followed by the next byte, so C0
                    // 0C points to 12.
                    at = ((n and 0x3F) shl 8) or (p[at + 1].toInt() and 0xFF)
                    // Capping jumps at 32 ends pointer loops and returns the labels read so far.
                    if (++jumps > 32) break
                }
                else -> {
                    if (at + 1 + n > p.size) break
                    labels += String(p, at + 1, n)
                    at += 1 + n
                }
            }
        }
        return labels.joinToString(".") to (if (end >= 0) end else at)
    }

    /**
     * This reads an unsigned big-endian value, so 0x80 0x01 gives 32769. at+1 must lie inside p.
     */
    private fun u16(p: ByteArray, at: Int) = ((p[at].toInt() and 0xFF) shl 8) or (p[at + 1].toInt() and 0xFF)
}
