/*
 * Builds the player's shortcuts dialog. It asks the key table for every binding as if the player
 * were in full screen and off normal speed, so keys limited to those states are listed too, sorts
 * the bindings by action and writes one line per action with all its keys. Key names come from
 * AWT's key text, and action names from the current strings.
 */
package com.telronix.desktop.player

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.unit.sp
import com.telronix.desktop.ui.BigScreen
import com.telronix.i18n.Messages
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.localStrings
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import kotlin.math.abs

/**
 * The shortcuts sheet of the player menu: each thing a key does, with its keys, as the key table
 * ([PlayerKeys.presses]) has them. Keys that only count in full screen or off normal speed are
 * listed too.
 */
@Composable
internal fun ShortcutsSheet(onDismiss: () -> Unit) {
    val s = localStrings.current
    TmAlertDialog(
        onDismiss = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(s.commonClose) } },
        title = { Text(s.playerShortcuts) },
    ) {
        Column {
            // toSortedMap orders the actions by their natural order, so the list does not change
            // between openings.
            PlayerKeys.presses(KeyContext(fullscreen = true, speedIsNormal = false, tv = BigScreen.on)).toSortedMap().forEach { (key, presses) ->
                Text("${key.label(s)}: ${presses.joinToString(", ") { it.label() }}", fontSize = 13.sp)
            }
        }
    }
}

/** "Shift+Left", in the system's words. */
private fun KeyPress.label(): String {
    // The name comes from the platform and follows its language.
    val name = KeyEvent.getKeyText(key.nativeKeyCode)
    return if (shift) "${InputEvent.getModifiersExText(InputEvent.SHIFT_DOWN_MASK)}+$name" else name
}

private fun PlayerKey.label(s: Messages): String = when (this) {
    PlayerKey.TogglePlay -> "${s.commonPlay} / ${s.playerPause}"
    PlayerKey.Back, PlayerKey.Forward, PlayerKey.BackLong, PlayerKey.ForwardLong -> {
        // These four keys must carry a SeekBy action, or this cast throws.
        val ms = (action as PlayerAction.SeekBy).deltaMs
        // Whole seconds of the step, rounded toward zero: -10_000 ms gives "10" and the back
        // wording, and 1_500 ms gives "1".
        val seconds = s.formatter.number((abs(ms) / 1000).toInt())
        if (ms < 0) s.playerKeyBack(seconds) else s.playerKeyForward(seconds)
    }
    PlayerKey.Next -> s.playerNextEpisode
    PlayerKey.Previous -> s.playerPreviousEpisode
    PlayerKey.VolumeUp -> s.playerKeyVolumeUp
    PlayerKey.VolumeDown -> s.playerKeyVolumeDown
    PlayerKey.Mute -> s.playerMute
    PlayerKey.Fullscreen -> s.playerFullscreen
    PlayerKey.LeaveFullscreen -> s.playerExitFullscreen
    PlayerKey.Screenshot -> s.playerScreenshot
    PlayerKey.Bookmark -> s.playerBookmarkSave
    PlayerKey.GoToTime -> s.playerGoToTime
    PlayerKey.FrameBack -> s.playerKeyFrameBack
    PlayerKey.FrameForward -> s.playerKeyFrameForward
    PlayerKey.Faster -> s.playerKeyFaster
    PlayerKey.Slower -> s.playerKeySlower
    PlayerKey.NormalSpeed -> s.playerKeyNormalSpeed
    PlayerKey.MiniPlayer -> s.playerMiniPlayer
}
