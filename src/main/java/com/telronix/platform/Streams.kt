package com.telronix.platform

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies [input] to [output] in chunks of [bufferSize], telling [copied] the running total after
 * each chunk is written (where a copy reports progress, or is cancelled by throwing from it).
 */
fun copyCounting(input: InputStream, output: OutputStream, bufferSize: Int, copied: (Long) -> Unit) {
    val buffer = ByteArray(bufferSize)
    var done = 0L
    while (true) {
        val n = input.read(buffer)
        if (n < 0) break
        output.write(buffer, 0, n)
        done += n
        copied(done)
    }
}
