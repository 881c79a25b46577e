package com.telronix.desktop.player

import com.telronix.data.MediaItem
import java.io.File

/** One resolved piece of a joined movie: its local file when there is one
 *  (else it streams through TDLib), its file id, and its byte size. */
class OpenJoinedSource(val piece: MediaItem, val file: File?, val fileId: Int, val size: Long)
