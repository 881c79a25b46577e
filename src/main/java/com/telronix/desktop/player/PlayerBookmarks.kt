/*
 * Draws the player's bookmark UI: a dialog for writing or editing a note at a playback position, a
 * row for one saved bookmark with jump, edit and delete actions, and a dialog that turns typed
 * text into a seek target. Each dialog keeps its typed text in local remembered state and passes
 * results out only through its callbacks, so the caller stores bookmarks, seeks and decides when a
 * dialog goes away. Both dialogs wait for frames before focusing their text field, so typing can
 * start at once. Every time shown goes through SeekMath.clock.
 */
package com.telronix.desktop.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.data.Bookmark
import com.telronix.i18n.Messages
import com.telronix.player.TimeEntry
import com.telronix.ui.components.IconTip
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons

/**
 * Length cap on the go-to-time field; any longer input is cut as it is typed, so TimeEntry.parse
 * never sees more than 24 characters.
 */
private const val MAX_TIME_TEXT = 24

/**
 * A non-null prompt.editing means an existing bookmark is being edited: its note fills the field
 * and the confirm label changes. Confirming by button or by the IME Done key passes the current
 * text to onSave, but this composable never hides itself.
 */
@Composable
fun BookmarkNoteDialog(
    prompt: NotePrompt,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val s = localStrings.current
    // Keyed on prompt, so a new prompt resets the text to that bookmark's note, or to empty for a
    // new one. Edits keep only the first 120 characters, so a pasted 200-character note is saved
    // as its first 120.
    var note by remember(prompt) { mutableStateOf(prompt.editing?.note ?: "") }
    val focus = remember { FocusRequester() }
    TmAlertDialog(
        onDismiss = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(note) }) {
                Text(if (prompt.editing != null) s.playerBookmarkSaveNote else s.playerBookmarkSave)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.commonCancel) }
        },
        title = { Text(s.playerBookmarkNoteTitle(SeekMath.clock(prompt.positionMs))) },
        content = {
            OutlinedTextField(
                value = note,
                onValueChange = { note = it.take(120) },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                label = { Text(s.playerBookmarkNoteHint) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onSave(note) }),
                singleLine = true,
            )
        },
    )
    // The Unit key starts this once when the dialog enters composition. It makes up to five
    // attempts, one per frame, and stops at the first success; if all five fail, the field simply
    // stays unfocused.
    LaunchedEffect(Unit) {
        repeat(5) {
            withFrameNanos { }
            // Focus can throw before the window has attached; try again on the next frame.
            if (runCatching { focus.requestFocus() }.isSuccess) {
                return@LaunchedEffect
            }
        }
    }
}

/**
 * One saved point: the time first, the note beneath it only while there is one.
 */
@Composable
fun BookmarkLine(
    mark: Bookmark,
    onJump: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val s = localStrings.current
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner row carries the jump click, so pressing the edit or delete icon never
        // also seeks. weight(1f) gives it whatever width the two icon buttons leave.
        Row(
            modifier = Modifier.weight(1f).heightIn(min = 48.dp).clickable(onClick = onJump).padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 30dp gap before the text, kept whether or not there is a note.
            Spacer(Modifier.width(30.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(SeekMath.clock(mark.positionMs), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // isNotBlank hides a note made only of spaces, matching the isBlank test below
                // that then offers "add" rather than "edit".
                if (mark.note.isNotBlank()) {
                    Text(
                        mark.note,
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The tooltip and the icon's content description use the same blank test, so they always
        // name the same action.
        IconTip(if (mark.note.isBlank()) s.playerBookmarkAddNote else s.playerBookmarkEditNote) {
            IconButton(onClick = onEdit) {
                Icon(
                    TmIcons.edit,
                    contentDescription = if (mark.note.isBlank()) s.playerBookmarkAddNote else s.playerBookmarkEditNote,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        IconTip(s.playerBookmarkDelete) {
            IconButton(onClick = onDelete) {
                Icon(TmIcons.close, contentDescription = s.playerBookmarkDelete, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * Asks for a time to jump to. Input that fails to parse keeps the dialog open and shows an error
 * in place of the hint. Input that parses is handed to onGo, and the dialog does not close itself.
 */
@Composable
fun GoToTimeDialog(
    durationMs: Long,
    positionMs: Long,
    onGo: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    val s = localStrings.current
    // Not keyed on anything, so the field starts empty each time the dialog enters composition,
    // not at the current position.
    var text by remember { mutableStateOf("") }
    // Set only when a parse fails and cleared on any edit, so the error always refers to the text
    // that was just rejected.
    var refused by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    fun go() {
        // The parser also receives the duration and current position; a null result is the only
        // signal of rejection.
        val target = TimeEntry.parse(text, durationMs, positionMs)
        if (target == null) {
            refused = true
        } else {
            onGo(target)
        }
    }

    TmAlertDialog(
        onDismiss = onDismiss,
        confirmButton = {
            TextButton(onClick = ::go) { Text(s.playerGo) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.commonCancel) }
        },
        title = { Text(s.playerGoToTime) },
        content = {
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it.take(MAX_TIME_TEXT)
                    refused = false
                },
                modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("go-to-time"),
                label = {
                    // Without a known duration only the position is shown.
                    Text(
                        if (durationMs > 0) {
                            "${SeekMath.clock(positionMs)} / ${SeekMath.clock(durationMs)}"
                        } else {
                            SeekMath.clock(positionMs)
                        },
                    )
                },
                supportingText = {
                    Text(
                        if (refused) {
                            s.playerGoToTimeInvalid
                        } else {
                            s.playerGoToTimeHint
                        },
                    )
                },
                isError = refused,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onDone = { go() }, onGo = { go() }),
                singleLine = true,
            )
        },
    )

    // Same frame-by-frame focus attempt as the note dialog: at most five tries, stopping at the
    // first success.
    LaunchedEffect(Unit) {
        repeat(5) {
            withFrameNanos { }
            // Focus can throw before the window has attached; try again on the next frame.
            if (runCatching { focus.requestFocus() }.isSuccess) {
                return@LaunchedEffect
            }
        }
    }
}
