/*
 * Turns a string into a QR module grid and paints it into a square bitmap. encode packs the UTF-8
 * bytes into a bit stream, picks the smallest version that fits, and has interleave split the
 * codewords into blocks with Reed-Solomon check bytes. Matrix draws the fixed patterns and marks
 * them in a parallel function grid, so place and applyMask touch only data modules. place must run
 * before chooseMask, which rewrites the format bits for each mask it tries.
 */
package com.telronix.ui.auth

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * QR codes for the sign-in link and the app's other links: a text is written as a QR code
 * (ISO 18004, byte mode, error correction level M, the smallest version that holds it, the mask
 * with the lowest penalty) and drawn black on white with the standard four-module quiet zone.
 */
object QrCode {
    /** [text] as a [size]-pixel square bitmap. */
    suspend fun render(text: String, size: Int): ImageBitmap = withContext(Dispatchers.Default) {
        val modules = encode(text)
        // The quiet zone adds QUIET modules on each side, so version 1 is 21 + 8 = 29 modules
        // across.
        val side = modules.size + 2 * QUIET
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (py in 0 until size) for (px in 0 until size) {
            // Each pixel samples the module under its centre, so any size gives square modules.
            val mx = ((px + 0.5) * side / size).toInt() - QUIET
            // Example: with size 290 and side 29, each module is 10 pixels; pixel 45 has centre
            // 45.5, and 45.5 * 29 / 290 = 4.55 gives module 4, which minus QUIET is data column 0.
            val my = ((py + 0.5) * side / size).toInt() - QUIET
            // Indices that are negative or too large fall in the quiet zone and stay white.
            val dark = my in modules.indices && mx in modules.indices && modules[my][mx]
            image.setRGB(px, py, if (dark) 0x000000 else 0xFFFFFF)
        }
        image.toComposeImageBitmap()
    }

    /** The modules of [text]'s code, row by row; true is dark. */
    internal fun encode(text: String): Array<BooleanArray> {
        val data = text.toByteArray(Charsets.UTF_8)
        // Beyond ASCII, an ECI header says the bytes are UTF-8; readers guess otherwise.
        val eci = data.any { it < 0 }
        val header = if (eci) 12 + 4 else 4
        // Version 1 holds 16 data codewords (128 bits). With 4 header bits and an 8-bit count,
        // that fits 14 ASCII bytes, so a 15-byte text needs 132 bits and moves to version 2.
        val version = (1..40).firstOrNull { v -> header + countBits(v) + data.size * 8 <= dataCodewords(v) * 8 }
            ?: throw IllegalArgumentException("Text too long for a QR code: ${data.size} bytes")
        val bits = Bits()
        if (eci) { bits.add(0b0111, 4); bits.add(ECI_UTF8, 8) }
        bits.add(0b0100, 4)
        // The length is a byte count rather than a character count, and its width follows the
        // version chosen.
        bits.add(data.size, countBits(version))
        data.forEach { bits.add(it.toInt() and 0xFF, 8) }
        val capacity = dataCodewords(version) * 8
        // The terminator is up to four zero bits, and fewer when less room remains.
        bits.add(0, minOf(4, capacity - bits.size))
        // This pads to a byte boundary, since Bits.bytes drops a trailing partial byte.
        bits.add(0, (8 - bits.size % 8) % 8)
        var pad = 0xEC
        // XOR with 0xEC xor 0x11 swaps the pad between 0xEC and 0x11, so they alternate.
        while (bits.size < capacity) { bits.add(pad, 8); pad = pad xor (0xEC xor 0x11) }
        return Matrix(version).apply { place(interleave(version, bits.bytes())); chooseMask() }.modules
    }

    private const val QUIET = 4
    private const val ECI_UTF8 = 26

    // Error correction level M: codewords per block and number of blocks, by version.
    private val ECC_PER_BLOCK = intArrayOf(-1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26,
        26, 26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28)
    /**
     * Both tables hold -1 at index 0, so they are indexed by version directly.
     */
    private val BLOCKS = intArrayOf(-1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20,
        21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49)
    private const val FORMAT_LEVEL_M = 0

    /**
     * The byte-mode length field is 8 bits up to version 9 and 16 bits from version 10.
     */
    private fun countBits(version: Int) = if (version < 10) 8 else 16

    /**
     * Version 1 gives 144 + 64 = 208 modules. Version 2 gives 384 - 25 = 359, which is 44
     * codewords with 7 modules left over.
     */
    private fun rawModules(version: Int): Int {
        var result = (16 * version + 128) * version + 64
        if (version >= 2) {
            val align = version / 7 + 2
            result -= (25 * align - 10) * align - 55
            if (version >= 7) result -= 36
        }
        return result
    }

    /**
     * The check codewords of all blocks are taken off the raw count: version 1 has 26 - 10 = 16
     * data codewords, and version 2 has 44 - 16 = 28.
     */
    private fun dataCodewords(version: Int) = rawModules(version) / 8 - ECC_PER_BLOCK[version] * BLOCKS[version]

    /** Splits the data into blocks, adds each block's Reed-Solomon codewords and interleaves them. */
    private fun interleave(version: Int, data: IntArray): IntArray {
        val blocks = BLOCKS[version]
        val ecc = ECC_PER_BLOCK[version]
        val raw = rawModules(version) / 8
        // The last raw % blocks blocks carry one more data codeword. For version 10, 346 raw
        // codewords over 5 blocks give short = 4 and shortLen = 69, so four blocks of 43 data
        // codewords and one of 44.
        val short = blocks - raw % blocks
        val shortLen = raw / blocks
        val divisor = rsDivisor(ecc)
        var k = 0
        val all = List(blocks) { i ->
            val len = shortLen - ecc + if (i < short) 0 else 1
            val block = data.copyOfRange(k, k + len).also { k += len }
            block to rsRemainder(block, divisor)
        }
        val out = ArrayList<Int>(raw)
        // Data codewords column by column (short blocks run out one early), then the check codewords.
        for (i in 0 until shortLen - ecc + 1) all.forEach { (d, _) -> if (i < d.size) out += d[i] }
        for (i in 0 until ecc) all.forEach { (_, e) -> out += e[i] }
        return out.toIntArray()
    }

    /**
     * Multiplies (x - 2^i) for i from 0 to degree - 1. The coefficients are stored highest first,
     * and the leading 1 is left implicit.
     */
    private fun rsDivisor(degree: Int): IntArray {
        val result = IntArray(degree).also { it[degree - 1] = 1 }
        var root = 1
        repeat(degree) {
            for (j in result.indices) {
                result[j] = gfMul(result[j], root)
                if (j + 1 < result.size) result[j] = result[j] xor result[j + 1]
            }
            root = gfMul(root, 2)
        }
        return result
    }

    /**
     * Divides the block as a shift register: each byte xor the top coefficient is the factor, the
     * register shifts left, and factor times the divisor is added in. What remains are the check
     * codewords.
     */
    private fun rsRemainder(data: IntArray, divisor: IntArray): IntArray {
        val result = IntArray(divisor.size)
        for (b in data) {
            val factor = b xor result[0]
            System.arraycopy(result, 1, result, 0, result.size - 1)
            result[result.size - 1] = 0
            for (i in result.indices) result[i] = result[i] xor gfMul(divisor[i], factor)
        }
        return result
    }

    /** Multiplication in GF(2^8) modulo x^8 + x^4 + x^3 + x^2 + 1. */
    private fun gfMul(x: Int, y: Int): Int {
        var z = 0
        for (i in 7 downTo 0) {
            // Doubling z and reducing whenever bit 7 was set keeps the result below 256, as long
            // as x and y are bytes.
            z = (z shl 1) xor ((z ushr 7) * 0x11D)
            z = z xor (((y ushr i) and 1) * x)
        }
        return z
    }

    private class Bits {
        private val list = ArrayList<Boolean>()
        val size: Int get() = list.size
        fun add(value: Int, count: Int) {
            for (i in count - 1 downTo 0) list += (value ushr i) and 1 != 0
        }
        /**
         * Packs 8 bits per byte, with the first bit highest.
         */
        fun bytes(): IntArray = IntArray(list.size / 8) { i -> (0 until 8).fold(0) { acc, b -> (acc shl 1) or if (list[i * 8 + b]) 1 else 0 } }
    }

    private class Matrix(private val version: Int) {
        val size = version * 4 + 17
        val modules = Array(size) { BooleanArray(size) }
        /**
         * Marks the modules owned by fixed patterns, which place and applyMask skip.
         */
        private val function = Array(size) { BooleanArray(size) }

        init {
            // The timing patterns go in first, and the finders drawn next overwrite their ends.
            for (i in 0 until size) { set(6, i, i % 2 == 0); set(i, 6, i % 2 == 0) }
            finder(3, 3); finder(size - 4, 3); finder(3, size - 4)
            val align = alignments()
            for (i in align.indices) for (j in align.indices) {
                // The three corners hold the finders.
                if ((i == 0 && j == 0) || (i == 0 && j == align.lastIndex) || (i == align.lastIndex && j == 0)) continue
                // Draws a 5x5 pattern with a dark centre and outer ring and a light ring between
                // them.
                for (dy in -2..2) for (dx in -2..2) set(align[i] + dx, align[j] + dy, maxOf(abs(dx), abs(dy)) != 1)
            }
            // Reserves the format areas before place runs; chooseMask writes the real bits later.
            format(0)
            if (version >= 7) {
                var rem = version
                // Twelve rounds of polynomial division leave a 12-bit remainder, which is joined
                // to the 6 version bits to make 18.
                repeat(12) { rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25) }
                val bits = (version shl 12) or rem
                for (i in 0 until 18) {
                    val bit = (bits ushr i) and 1 != 0
                    set(size - 11 + i % 3, i / 3, bit)
                    set(i / 3, size - 11 + i % 3, bit)
                }
            }
        }

        private fun set(x: Int, y: Int, dark: Boolean) {
            modules[y][x] = dark
            function[y][x] = true
        }

        /**
         * Rings 0, 1 and 3 are dark; ring 2 and the separator ring 4 are light. Any part outside
         * the grid is clipped.
         */
        private fun finder(cx: Int, cy: Int) {
            for (dy in -4..4) for (dx in -4..4) {
                val x = cx + dx
                val y = cy + dy
                val ring = maxOf(abs(dx), abs(dy))
                if (x in 0 until size && y in 0 until size) set(x, y, ring != 2 && ring != 4)
            }
        }

        private fun alignments(): IntArray {
            if (version == 1) return IntArray(0)
            val count = version / 7 + 2
            // For version 7: count 3 and step (56 + 9 + 5) / 8 * 2 = 16, so with size 45 the
            // centres are 6, 22 and 38.
            val step = (version * 8 + count * 3 + 5) / (count * 4 - 4) * 2
            val result = IntArray(count).also { it[0] = 6 }
            var pos = size - 7
            for (i in count - 1 downTo 1) { result[i] = pos; pos -= step }
            return result
        }

        /** The format bits (level M and [mask]) in both copies, and the dark module. */
        fun format(mask: Int) {
            val data = (FORMAT_LEVEL_M shl 3) or mask
            var rem = data
            repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
            // The 5 data bits and their 10-bit remainder make 15 bits, which are XORed with a
            // fixed pattern.
            val bits = ((data shl 10) or rem) xor 0x5412
            fun bit(i: Int) = (bits ushr i) and 1 != 0
            for (i in 0..5) set(8, i, bit(i))
            set(8, 7, bit(6)); set(8, 8, bit(7)); set(7, 8, bit(8))
            for (i in 9 until 15) set(14 - i, 8, bit(i))
            for (i in 0 until 8) set(size - 1 - i, 8, bit(i))
            for (i in 8 until 15) set(8, size - 15 + i, bit(i))
            set(8, size - 8, true)
        }

        /** The codewords in the zigzag of two-module columns, right to left, skipping the timing column. */
        fun place(codewords: IntArray) {
            var i = 0
            var right = size - 1
            while (right >= 1) {
                // Column 6 holds the vertical timing pattern, so the next pair starts at column 5.
                if (right == 6) right = 5
                for (vert in 0 until size) for (j in 0..1) {
                    val x = right - j
                    // Pairs alternate direction; because size is odd, the first pair at size - 1
                    // runs upward.
                    val upward = (right + 1) and 2 == 0
                    val y = if (upward) size - 1 - vert else vert
                    // Modules past the last codeword bit keep their initial light value.
                    if (!function[y][x] && i < codewords.size * 8) {
                        modules[y][x] = (codewords[i ushr 3] ushr (7 - (i and 7))) and 1 != 0
                        i++
                    }
                }
                right -= 2
            }
        }

        private fun applyMask(mask: Int) {
            for (y in 0 until size) for (x in 0 until size) {
                if (function[y][x]) continue
                val flip = when (mask) {
                    0 -> (x + y) % 2 == 0
                    1 -> y % 2 == 0
                    2 -> x % 3 == 0
                    3 -> (x + y) % 3 == 0
                    4 -> (x / 3 + y / 2) % 2 == 0
                    5 -> x * y % 2 + x * y % 3 == 0
                    6 -> (x * y % 2 + x * y % 3) % 2 == 0
                    else -> ((x + y) % 2 + x * y % 3) % 2 == 0
                }
                if (flip) modules[y][x] = !modules[y][x]
            }
        }

        fun chooseMask() {
            // Masking twice undoes it, so every mask can be tried on the same modules.
            val best = (0 until 8).minBy { mask ->
                applyMask(mask); format(mask)
                penalty().also { applyMask(mask) }
            }
            applyMask(best)
            // The format modules still hold the last mask tried, so they are written again for the
            // chosen one.
            format(best)
        }

        private fun penalty(): Int {
            var result = 0
            // Each is a 1:1:3:1:1 finder-like run next to four light modules.
            val finderLike = listOf(
                booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false),
                booleanArrayOf(false, false, false, false, true, false, true, true, true, false, true),
            )
            for (horizontal in listOf(true, false)) for (a in 0 until size) {
                fun at(b: Int) = if (horizontal) modules[a][b] else modules[b][a]
                var run = 1
                // b reaches size so that a run ending at the edge is scored too; a run of 7 adds 3
                // + 2 = 5.
                for (b in 1..size) {
                    if (b < size && at(b) == at(b - 1)) { run++; continue }
                    if (run >= 5) result += 3 + run - 5
                    run = 1
                }
                for (b in 0..size - 11) if (finderLike.any { p -> p.indices.all { at(b + it) == p[it] } }) result += 40
            }
            for (y in 0 until size - 1) for (x in 0 until size - 1) {
                val c = modules[y][x]
                // Each uniform 2x2 block adds 3, and overlapping blocks count separately.
                if (c == modules[y][x + 1] && c == modules[y + 1][x] && c == modules[y + 1][x + 1]) result += 3
            }
            val dark = modules.sumOf { row -> row.count { it } }
            val total = size * size
            // For version 1 with 300 dark modules out of 441: abs(6000 - 4410) = 1590, and (1590 +
            // 440) / 441 = 4, which minus 1 times 10 gives 30. With 220 dark modules the score is
            // 0.
            result += ((abs(dark * 20 - total * 10) + total - 1) / total - 1) * 10
            return result
        }
    }
}
