package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

/**
 * Asks before an action: [title], [message], then [detail] and a [warning] in smaller type, and
 * [extra] controls under them. [confirmLabel] runs [onConfirm]; the dismiss button
 * ([dismissText], "Cancel" by default), Escape and a click outside run [onDismiss]. The confirm
 * word is in the danger colour while the action is [destructive] (and [warn] isn't turned off).
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    detail: String? = null,
    destructive: Boolean = true,
    warning: String? = null,
    warn: Boolean = true,
    dismissText: String? = null,
    extra: (@Composable () -> Unit)? = null,
    wide: Boolean = false,
) {
    val s = LocalStrings.current
    TmAlertDialog(
        onDismiss,
        confirm = {
            TextButton(onConfirm, colors = ButtonDefaults.textButtonColors(contentColor = if (destructive && warn) Tone.danger else Tone.accent)) {
                Text(confirmLabel)
            }
        },
        dismiss = { TextButton(onDismiss) { Text(dismissText ?: s.commonCancel) } },
        title = { Text(title) },
    ) {
        Column(Modifier.widthIn(max = if (wide) 560.dp else 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(message, style = MaterialTheme.typography.bodyMedium)
            detail?.let { Text(it, color = Tone.muted, style = MaterialTheme.typography.bodySmall) }
            warning?.let { Text(it, color = Tone.caution, style = MaterialTheme.typography.bodySmall) }
            extra?.invoke()
        }
    }
}

/** [ConfirmDialog] worded as a question with a [body], a [confirm] word and a [dismiss] word. */
@JvmName("ConfirmDialogBody")
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    detail: String? = null,
    destructive: Boolean = false,
    dismiss: String,
    confirmIsPrimary: Boolean = false,
) : Unit = ConfirmDialog(title, body, confirm, onConfirm, onDismiss, detail, destructive && !confirmIsPrimary, dismissText = dismiss)

/** [ConfirmDialog] with an [ok] word, [onOk] and [onCancel]. */
@JvmName("ConfirmDialogOk")
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    ok: String,
    onOk: () -> Unit,
    onCancel: () -> Unit,
    destructive: Boolean = true,
) : Unit = ConfirmDialog(title, message, ok, onOk, onCancel, detail = null, destructive = destructive)
