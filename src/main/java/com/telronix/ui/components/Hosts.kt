package com.telronix.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.rememberReducedMotion
import kotlinx.coroutines.launch

/**
 * Shows a sheet of content over the page. Each platform draws its own kind (a side pane or a
 * dialog on desktop); [beyondPeek] asks for the sheet to open past its first, partial height.
 */
interface SheetHost {
    @Composable
    fun Sheet(onDismiss: () -> Unit, beyondPeek: Boolean = false, content: @Composable ColumnScope.() -> Unit)
}

/** The shell's [SheetHost]; there is none outside a shell. */
val LocalSheetHost = staticCompositionLocalOf<SheetHost> { error("No SheetHost provided") }

/** Where the shell shows toasts. The default host belongs to no screen, so its toasts go unseen. */
val LocalToastHost = staticCompositionLocalOf { SnackbarHostState() }

/** True when the app is driven by a remote's arrow keys (the big-screen layout). */
val LocalRemoteArrows = staticCompositionLocalOf { false }

/** Height of the chrome floating over the page bottom, which lists pad by so their end stays clear. */
val LocalBottomChrome = compositionLocalOf { 0.dp }

/** [LocalBottomChrome] under the name some screens use. Its getter is renamed on the JVM, where the two names would clash. */
@get:JvmName("localBottomChromeAlias")
val localBottomChrome = LocalBottomChrome

/**
 * A function showing a short message in the shell's toast host. Toasts are launched in the
 * caller's scope, so they end when the screen that raised them goes away.
 */
@Composable
fun rememberToast(): (String) -> Unit {
    val host = LocalToastHost.current
    val scope = rememberCoroutineScope()
    return remember(host, scope) { { text -> scope.launch { host.showSnackbar(text) } } }
}

/** Like [rememberToast], with an action button (mostly "Undo") that runs `onAction` when pressed. */
@Composable
fun rememberActionToast(): (String, String, () -> Unit) -> Unit {
    val host = LocalToastHost.current
    val scope = rememberCoroutineScope()
    return remember(host, scope) {
        { text, action, onAction ->
            scope.launch {
                // Long, so there is time to reach the button.
                val result = host.showSnackbar(text, action, duration = SnackbarDuration.Long)
                if (result == SnackbarResult.ActionPerformed) onAction()
            }
        }
    }
}

/**
 * Text being typed, held apart from the value it edits. The value often comes back through a
 * flow a frame later; showing it directly would move the caret and break input methods mid-word.
 */
class HeldText internal constructor(initial: String) {
    var value by mutableStateOf(initial)
        private set

    // The last text this field sent out, so its echo is not taken for an outside change.
    internal var sent = initial

    /** Takes the typed [text] and passes it on to [onChange]. */
    fun edit(text: String, onChange: (String) -> Unit) {
        value = text
        sent = text
        onChange(text)
    }

    internal fun sync(outside: String) {
        if (outside != sent) {
            value = outside
            sent = outside
        }
    }
}

/** Holds the typed text for [outside]; when [outside] changes on its own (cleared, trimmed), the field follows. */
@Composable
fun rememberHeldText(outside: String): HeldText {
    val held = remember { HeldText(outside) }
    held.sync(outside)
    return held
}

/** Less motion: the system asks for it or the app-wide setting does. */
@Composable
fun rememberLessMotion(): Boolean = rememberReducedMotion() || Motion.reduced
