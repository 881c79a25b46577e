package com.telronix.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.telronix.desktop.ui.BigScreen
import com.telronix.desktop.ui.FocusVisible
import com.telronix.desktop.ui.arrowsMoveFocus
import com.telronix.desktop.ui.trackFocusVisibility
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Floating
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder

/**
 * The app's alert dialog: Material's, on the floating surface colours, with the body in
 * [content]. Closing by Escape or a click outside calls [onDismiss].
 */
@Composable
fun TmAlertDialog(
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The shell sees Escape before the dialog does, so the dialog takes it from the shell's back stack.
    BackHandler(onBack = onDismiss)
    // On a TV the dialog opens with its first choice or field focused, and arrows move among them.
    val first = remember { FocusRequester() }
    // On a desktop the dialog itself holds the focus, unseen, until the first navigation key, so its
    // tracking sees that key (with nothing focused none would) and the control it reaches shows its fill.
    var holding by remember { mutableStateOf(!BigScreen.on) }
    var inside by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        // Composed in the dialog, so the arrows move the dialog's focus, not the window's. Its keys
        // and presses don't pass the window's tracking of the focus ring, so it tracks its own.
        modifier = Modifier.trackFocusVisibility()
            .then(if (BigScreen.on) Modifier.focusRequester(first).composed { dialogArrows() }.focusGroup() else Modifier
                .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && FocusVisible.moves(it.key)) holding = false; false }
                .onFocusChanged { inside = it.hasFocus }.focusProperties { canFocus = holding }.focusRequester(first).focusTarget()),
        dismissButton = dismissButton,
        title = title,
        text = content,
        shape = Floating.dialogShape,
        containerColor = FloatingTone.dialog,
        titleContentColor = Tone.text,
        textContentColor = Tone.text,
    )
    LaunchedEffect(Unit) {
        // The dialog's layer may come a frame or two after it is asked for: each failed try waits one
        // more. A field that took the focus itself keeps it.
        repeat(5) {
            withFrameNanos { }
            if (inside || runCatching { first.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return@LaunchedEffect
        }
    }
}

/**
 * A dialog's arrows on a TV (and those of the pages that hold the focus as a dialog does): Up and
 * Down are taken before a field's cursor sees them, so a remote can leave the field for the
 * buttons; Left and Right move on where the control leaves them.
 */
@Composable
internal fun Modifier.dialogArrows(): Modifier {
    val focus = LocalFocusManager.current
    return onPreviewKeyEvent { ev ->
        ev.type == KeyEventType.KeyDown && (ev.key == Key.DirectionUp || ev.key == Key.DirectionDown) &&
            focus.moveFocus(if (ev.key == Key.DirectionUp) FocusDirection.Up else FocusDirection.Down)
    }.arrowsMoveFocus()
}

/** [TmAlertDialog] with Material's parameter names. */
@JvmName("TmAlertDialogText")
@Composable
fun TmAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) = TmAlertDialog(onDismissRequest, confirmButton, dismissButton, title) { text?.invoke() }

/** [TmAlertDialog] with short names; [message] comes first and [content] under it. */
@JvmName("TmAlertDialogMessage")
@Composable
fun TmAlertDialog(
    onDismiss: () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    message: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) = TmAlertDialog(onDismiss, confirm, dismiss, title) {
    Column {
        message?.invoke()
        content?.invoke()
    }
}

/** Material's dropdown menu on the floating menu colour, edged like every floating surface. */
@Composable
fun TmDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // As for the dialog: Escape closes the open menu, not the page under it.
    BackHandler(expanded, onDismissRequest)
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        shape = RoundedCornerShape(12.dp),
        containerColor = FloatingTone.menu,
        border = floatingBorder(),
        content = content,
    )
}

/** Which side of its control a tip opens on. */
enum class TipSide { Above, Below }

/**
 * A tooltip naming the control in [content] (and its [shortcut], if any), shown after the pointer
 * rests on it for a moment.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IconTip(
    label: String,
    modifier: Modifier = Modifier,
    shortcut: String? = null,
    placement: TipSide = TipSide.Above,
    content: @Composable () -> Unit,
) {
    val above = placement == TipSide.Above
    TooltipArea(
        tooltip = {
            Surface(
                Modifier.tipFadeIn(),
                shape = RoundedCornerShape(6.dp),
                color = FloatingTone.menu,
                contentColor = Tone.text,
                border = floatingBorder(),
            ) {
                Text(
                    if (shortcut == null) label else "$label  $shortcut",
                    Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
        modifier = modifier,
        delayMillis = 500,
        tooltipPlacement = TooltipPlacement.ComponentRect(
            anchor = if (above) Alignment.TopCenter else Alignment.BottomCenter,
            alignment = if (above) Alignment.TopCenter else Alignment.BottomCenter,
            offset = DpOffset(0.dp, if (above) (-6).dp else 6.dp),
        ),
        content = content,
    )
}

/** Fades a tip in as it appears, rather than popping; instant under reduced motion. */
fun Modifier.tipFadeIn(): Modifier = composed {
    val alpha = remember { Animatable(if (Motion.reduced) 1f else 0f) }
    LaunchedEffect(Unit) { alpha.animateTo(1f, tween(120)) }
    graphicsLayer { this.alpha = alpha.value }
}
