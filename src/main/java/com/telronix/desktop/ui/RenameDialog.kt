/*
 * Shows a video title with an optional manual override and offers a dialog for editing or clearing
 * that override. correctedTitle looks the override up in VideoCorrections.state. RenameDialog
 * keeps the typed text in local state and hands onSave either a trimmed title or null.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import com.telronix.data.VideoCorrections
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.components.rememberHeldText
import com.telronix.ui.i18n.LocalStrings

/** Title to show: the manual rename when set, else [title]. */
@Composable
fun correctedTitle(chatId: Long, messageId: Long, title: String): String {
    val corrections by VideoCorrections.state.collectAsState()
    // The key joins both ids with a colon, so chatId 5 and messageId 42 look up "5:42". A missing
    // entry or a null title falls back to the given title.
    return corrections["$chatId:$messageId"]?.title ?: title
}

/**
 * Save and the keyboard Done action both go through save. Reset sends null. Cancel only calls
 * onDismiss.
 */
@Composable
fun RenameDialog(initial: String, onSave: (String?) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    // Keyed to nothing, so a later change to initial does not overwrite text already being edited.
    var title by remember { mutableStateOf(initial) }
    // Moves focus into the text field once the dialog is shown, retrying for a few frames.
    val focusRequester = remember { FocusRequester() }
    TmAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { save(onSave, title) }) { Text(s.gridRenameSave) } },
        dismissButton = {
            Row {
                // Reset passes null straight to onSave and ignores whatever was typed.
                TextButton(onClick = { onSave(null) }) { Text(s.gridRenameReset) }
                TextButton(onClick = onDismiss) { Text(s.commonCancel) }
            }
        },
        title = { Text(s.gridRenameTitle) },
        text = {
            val ime = rememberHeldText(title)
            OutlinedTextField(
                value = ime.value,
                onValueChange = { v -> ime.edit(v) { title = it.take(120) } },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                label = { Text(s.gridRenameHint) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { save(onSave, title) }),
                singleLine = true,
            )
        },
    )
    LaunchedEffect(Unit) {
        repeat(5) {
            withFrameNanos { }
            // runCatching absorbs the failure thrown while the requester is not yet attached. The
            // loop waits one frame per try and gives up after five.
            if (runCatching { focusRequester.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}

private fun save(onSave: (String?) -> Unit, title: String) {
    // Edits are capped at 120 characters before trimming, so a saved title can be shorter. A blank
    // entry such as "   " trims to empty and becomes null, the same as Reset.
    val trimmed = title.trim()
    onSave(trimmed.ifEmpty { null })
}
