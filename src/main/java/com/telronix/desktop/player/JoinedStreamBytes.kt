package com.telronix.desktop.player

import com.telronix.player.PieceMap
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Several ordered resources — one per movie piece — read as one continuous byte space.
 * Positions are absolute across the whole joined group; the matching piece is located by its
 * [PieceMap]. Each member only has to be exposed as a [StreamBytes] with its known byte count.
 *
 * Contract:
 *  - [size] is immediately known.
 *  - [close] closes every member that has been opened.
 */
class JoinedStreamBytes(
    sizes: List<Long>,
    /** Opens the member for group position `index`, starting at member offset `from` so it begins
     *  where the player is actually reading, not at byte zero. */
    private val open: suspend (index: Int, from: Long) -> StreamBytes,
    /** A member the walk has moved on from, closed and reported. Only runs for members that were
     *  actually opened. */
    private val onLeft: (Int) -> Unit = {},
) : StreamBytes {

    private val map = PieceMap(sizes)
    private val opened = arrayOfNulls<StreamBytes>(map.count)
    private val opening = Mutex()

    /** Member the reads last landed in. Sequential playback advances it one piece at a time; a hop
     *  of more than one is the user scrubbing. */
    @Volatile private var lastIndex = -1
    @Volatile private var closed = false

    override val size: Long get() = map.total

    override fun cachedAvailable(position: Long): Long? {
        val location = map.locate(position) ?: return null
        // A member that has not been opened reports nothing cached instead of being opened here.
        val member = opened[location.index] ?: return null
        val available = member.cachedAvailable(location.offset) ?: return null
        // Caps the report at the rest of this piece. With a 100-byte piece, offset 90 and a member
        // reporting 50, the result is 10.
        return minOf(available, map.sizes[location.index] - location.offset)
    }

    override suspend fun awaitBytesAt(position: Long): Long {
        val location = map.locate(position)
            ?: throw IOException("Read past the end at $position")
        val member = pieceAt(location.index, location.offset)
        val available = member.awaitBytesAt(location.offset)
        // Never report bytes of the next movie piece as part of this one.
        return minOf(available, map.sizes[location.index] - location.offset)
    }

    override fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        val location = map.locate(position) ?: return -1
        val member = opened[location.index]
            ?: throw IOException("Piece ${location.index + 1} is not open")
        // A member read is limited to its own piece for the same reason as awaitBytesAt.
        val room = minOf(length.toLong(), map.sizes[location.index] - location.offset).toInt()
        return member.read(location.offset, buffer, offset, room)
    }

    override suspend fun askAgain(position: Long) {
        val location = map.locate(position) ?: return
        opened[location.index]?.askAgain(location.offset)
    }

    override fun close() {
        closed = true
        opened.forEachIndexed { index, member ->
            runCatching { member?.close() }
            // Clearing the slot makes later reads of this piece throw "not open".
            opened[index] = null
        }
    }

    private suspend fun pieceAt(index: Int, from: Long, reading: Boolean = true): StreamBytes {
        // Fast path without the lock. The slot is checked again under the lock, so two concurrent
        // readers of an unopened piece open it only once.
        opened[index]?.let { return if (reading) note(index, it) else it }
        return opening.withLock {
            // Checked under the lock, so a closed group fails instead of opening a member.
            if (closed) throw IOException("Media closed")
            val member = opened[index] ?: open(index, from).also {
                opened[index] = it
                // The group may have been closed while the member was opening.
                if (closed) {
                    opened[index] = null
                    runCatching { it.close() }
                    throw IOException("Media closed")
                }
            }
            if (reading) note(index, member) else member
        }
    }

    /** Releases the member the previous read landed in when the step to `index` is neither a stay
     *  in the same piece nor an advance by one, or the member two pieces behind on an advance by one.
     *  The member is closed and then reported to [onLeft]; failures of either are ignored. */
    private fun note(index: Int, member: StreamBytes): StreamBytes {
        val previous = lastIndex
        lastIndex = index
        // Staying in a piece or advancing by one keeps the previous member open. Any other step
        // releases it, including a step back by one: from 3 to 5 closes 3, from 3 to 4 keeps 3,
        // from 4 to 3 closes 4. An advance by one releases the member two pieces behind instead.
        if (previous >= 0 && previous != index && previous != index - 1) {
            opened[previous]?.let {
                opened[previous] = null
                runCatching { it.close() }
                runCatching { onLeft(previous) }
            }
        } else if (previous >= 1 && previous == index - 1) {
            val behind = previous - 1
            opened[behind]?.let {
                opened[behind] = null
                runCatching { it.close() }
                runCatching { onLeft(behind) }
            }
        }
        return member
    }
}
