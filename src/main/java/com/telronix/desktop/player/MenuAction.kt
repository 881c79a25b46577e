/*
 * Gives each choice on the player's menu its own case in one sealed set, so code that handles a
 * choice can match all cases exhaustively in a when expression. Choices that need input carry it
 * as data class fields, and the rest are data objects with no state.
 */
package com.telronix.desktop.player

import com.telronix.data.Bookmark
import com.telronix.data.MediaItem
import com.telronix.player.Stereo3d
import com.telronix.player.SubtitleStyle
import com.telronix.player.VideoScale

/** What choosing a menu entry makes the player do. */
internal sealed interface MenuAction {
    /**
     * Wraps an existing PlayerAction, so a menu entry can reuse it without a new case here.
     */
    data class Do(val action: PlayerAction) : MenuAction

    data class SwitchCopy(val copy: MediaItem) : MenuAction

    data class SwitchQuality(val height: Int) : MenuAction

    /**
     * track is nullable, so a choice for a TrackType can be made with no MediaTrack attached.
     */
    data class Track(
        val type: TrackType,
        val track: MediaTrack?,
    ) : MenuAction

    data class Speed(val speed: Float) : MenuAction

    data class Shape(val scale: VideoScale) : MenuAction

    data object ToggleDownmix : MenuAction

    data object ToggleVolumeBoost : MenuAction

    data object ToggleNightMode : MenuAction

    data class Stereo(val stereo: Stereo3d) : MenuAction

    /**
     * minutes is nullable, so a Sleep choice can carry no minute count at all.
     */
    data class Sleep(val minutes: Int?) : MenuAction

    /**
     * direction is a plain Int, not an amount of time; the code that handles this case decides how
     * it changes the delay.
     */
    data class SubtitleDelay(val direction: Int) : MenuAction

    data class AudioDelay(val direction: Int) : MenuAction

    data class SubtitleLook(val style: SubtitleStyle) : MenuAction

    data object StartOver : MenuAction

    data object LockScreen : MenuAction

    data object ToggleIgnoreClicks : MenuAction

    data object CopyLink : MenuAction

    data object Download : MenuAction

    data object OpenElsewhere : MenuAction

    data object Details : MenuAction

    data object Shortcuts : MenuAction

    data object ToggleWatched : MenuAction

    data object SearchOnline : MenuAction

    data object SearchMsone : MenuAction

    data object LoadSubtitleFile : MenuAction

    data object AddBookmark : MenuAction

    /**
     * Each bookmark case carries the whole Bookmark, and data class equality compares it by value.
     */
    data class JumpTo(val bookmark: Bookmark) : MenuAction

    data class EditBookmark(val bookmark: Bookmark) : MenuAction

    data class DeleteBookmark(val bookmark: Bookmark) : MenuAction

    /**
     * Carries only a start value, not a chapter object.
     */
    data class JumpToChapter(val startMs: Long) : MenuAction
}
