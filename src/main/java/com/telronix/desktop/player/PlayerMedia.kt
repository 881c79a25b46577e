package com.telronix.desktop.player

import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import com.telronix.i18n.L
import com.telronix.online.MovieHash
import com.telronix.online.SkipSegment
import com.telronix.platform.JobFailures
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.openani.mediamp.source.MediaData

// Shared default flows, declared once rather than created per call.
internal val NOTHING_TO_SAY: StateFlow<String?> = MutableStateFlow<String?>(null)
/**
 * Default for savable is true, so a source that does not override it may be saved. Both defaults
 * are exposed as read-only StateFlow, so one instance serves every source.
 */
internal val NO_RESTRICTION: StateFlow<Boolean> = MutableStateFlow(true)

// Scope for the players' background work on the IO dispatcher.
internal val background = CoroutineScope(
    SupervisorJob() + Dispatchers.IO
        + JobFailures.handler("PlayerMedia"),
)

/**
 * A source of media for the player.
 */
interface PlayerMedia {
    // The entry this source plays; episodes() gathers its siblings around it.
    val item: MediaItem
    /** Where it came from, for the player title. */
    val chatTitle: String
    /** What the player plays. */
    suspend fun open(): MediaData
    /**
     * Episode siblings around [item], for the player's next/previous arrows.
     */
    suspend fun episodes(): EpisodeSteps

    /** How a player says where it stands; a flow of null when it has nothing to say. */
    val preparing: StateFlow<String?> get() = NOTHING_TO_SAY

    /** The media for [other], another episode. */
    fun episode(other: MediaItem): PlayerMedia?

    /** How much of the media has been downloaded. */
    val downloaded: StateFlow<Float>
    /** What the player wants said before anything is shown, null once it is ready. */
    val notice: String? get() = null
    /**
     * Whether [notice] cannot be cured by waiting.
     */
    val incomplete: Boolean get() = false
    /** Whether the media is a download. */
    val isDownload: Boolean get() = false
    /** The TDLib version behind this source, for reports. */
    suspend fun tdlibVersion(): String
    fun release()
    /** Link to the source message, or null when there is none. */
    suspend fun messageLink(): String? = null
    /** Whether this source may be saved. */
    val savable: StateFlow<Boolean> get() = NO_RESTRICTION
    /**
     * Why there is nothing to save right now, in a sentence the settings menu
     * can show.
     */
    fun download(): String = L.playerDownloadOnlyTelegram
    /**
     * What the player plays, when it is a file on this device. Null for anything
     * that is not a local file.
     */
    suspend fun localFile(): File? = null

    /**
     * The movie hash of [localFile], computed on the IO dispatcher. Null for anything
     * that is not a file on this device.
     */
    suspend fun onlineHash(): String? = localFile()?.let {
        // Hashing reads the file, so it runs on the IO dispatcher; a null localFile returns null
        // without switching dispatchers.
        withContext(Dispatchers.IO) { MovieHash.of(it) }
    }

    /** Opening and ending segments for the skip buttons; empty when there are none. */
    suspend fun skipTimes(): List<SkipSegment> = emptyList()

    /** Whether the media comes from Telegram. */
    val fromTelegram: Boolean get() = false
}
