@file:JvmName("SubtitleDropKt")

package com.telronix.desktop.player

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import com.telronix.i18n.L

/**
 * Lets files dropped onto the player be added as subtitles: a desktop-only drop target.
 *
 * Only subtitle files are accepted. Any other drop is refused with a message.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun Modifier.subtitleDropTarget(
    onDrop: (path: String) -> Unit,
    onRefused: (message: String) -> Unit,
): Modifier {
    // The target is remembered once, so read the latest callbacks through state.
    val drop by rememberUpdatedState(onDrop)
    val refuse by rememberUpdatedState(onRefused)
    val target = remember {
        object : DragAndDropTarget {

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // A drop that is not a file list becomes an empty list, which pick turns into null
                // and so a refusal.
                val uris = (event.dragData() as? DragData.FilesList)?.readFiles().orEmpty()
                val subtitle = SubtitleDrop.pick(uris)
                if (subtitle == null) {
                    // Nothing in the drop is a subtitle: report it and refuse the drop.
                    refuse(L.playerDropSubtitle)
                    // False reports the drop as not accepted.
                    return false
                }
                // Only the first subtitle is passed on; any other files in the same drop are
                // ignored.
                drop(subtitle)
                return true
            }
        }
    }
    return dragAndDropTarget(
        // Only a drag that actually carries files is considered.
        shouldStartDragAndDrop = { it.dragData() is DragData.FilesList },
        target = target,
    )
}
