// Stand-in for mediamp's org.openani.mediamp.source media types (the library is not served):
// what the renderer stand-in plays.
package org.openani.mediamp.source

import org.openani.mediamp.io.SeekableInput

/** Something the player can play. */
interface MediaData {
    /** Releases what the data holds; called once the player is done with it. */
    fun close()
}

/** Media whose bytes come through a [SeekableInput] the renderer opens. */
interface SeekableInputMediaData : MediaData {
    val uri: String

    /** A fresh input; the previous one is closed before another is asked for. */
    suspend fun createInput(): SeekableInput
}

/** Media at a path or `file:` URI on this machine. */
class UriMediaData(val uri: String) : MediaData {
    override fun close() = Unit
}
