package com.telronix.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telronix.data.AppLockSettings
import com.telronix.data.SettingsStore
import com.telronix.i18n.L
import com.telronix.i18n.Messages
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/** What a [PinPad] asks for: the stored PIN ([Check]) or a new one, typed twice ([Set]). */
enum class PinPurpose { Check, Set }

/** How many digits a PIN has. */
const val PIN_LENGTH = 4

/**
 * The steps of one PIN entry, kept apart from the pad so the rules run without a screen. [type]
 * takes a digit; once [PIN_LENGTH] are in, the entry is judged: a check asks [matches], a new PIN
 * is asked again and must be the same. [done] holds the accepted PIN.
 */
class PinEntry(private val purpose: PinPurpose, private val matches: suspend (String) -> Boolean) {
    var typed by mutableStateOf("")
        private set
    /** The first typing of a new PIN, while it is asked again. */
    var first: String? by mutableStateOf(null)
        private set
    var error: String? by mutableStateOf(null)
        private set
    var done: String? by mutableStateOf(null)
        private set

    suspend fun type(digit: Char) {
        if (done != null || !digit.isDigit() || typed.length >= PIN_LENGTH) return
        typed += digit
        error = null
        if (typed.length == PIN_LENGTH) judge(typed.also { typed = "" })
    }

    fun erase() {
        typed = typed.dropLast(1)
    }

    private suspend fun judge(pin: String) {
        val s = L
        when {
            purpose == PinPurpose.Check -> if (matches(pin)) done = pin else error = s.lockWrongPin
            first == null -> first = pin
            first == pin -> done = pin
            // A second typing that differs starts the new PIN over.
            else -> { first = null; error = s.lockPinsDiffer }
        }
    }
}

/**
 * The PIN pad: [title], dots for the digits typed, a number pad, and the keyboard's digits and
 * Backspace. [onEntered] gets the PIN once it is right (a check) or chosen twice (a new one).
 * Back ([onBack], or [onCancel]) is offered when either is given; [screenReader] makes the
 * prompt and errors announce themselves.
 */
@Composable
fun PinPad(
    settings: SettingsStore,
    purpose: PinPurpose,
    title: String,
    onEntered: (String) -> Unit,
    onCancel: (() -> Unit)? = null,
    screenReader: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    val s = LocalStrings.current
    val entry = remember(purpose) { PinEntry(purpose, settings::checkPin) }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val back = onBack ?: onCancel
    LaunchedEffect(entry.done) { entry.done?.let(onEntered) }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        Modifier.fillMaxSize().background(Tone.background).focusRequester(focus).focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                when {
                    e.key == Key.Backspace -> { entry.erase(); true }
                    e.key == Key.Escape && back != null -> { back(); true }
                    e.utf16CodePoint.toChar().isDigit() -> { scope.launch { entry.type(e.utf16CodePoint.toChar()) }; true }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            val live = if (screenReader) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier
            Text(
                if (entry.first != null) s.lockPinAgain else title,
                live, color = Tone.text, style = MaterialTheme.typography.titleLarge,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                repeat(PIN_LENGTH) { i ->
                    Box(Modifier.size(14.dp).background(if (i < entry.typed.length) Tone.accent else Tone.outline, CircleShape))
                }
            }
            Text(entry.error ?: " ", live, color = Tone.danger, style = MaterialTheme.typography.bodyMedium)
            listOf("123", "456", "789").forEach { keys ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    keys.forEach { d -> PadKey("$d") { scope.launch { entry.type(d) } } }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PadKey("⌫") { entry.erase() }
                PadKey("0") { scope.launch { entry.type('0') } }
                Box(Modifier.size(64.dp))
            }
            if (back != null) TextButton(onClick = back) { Text(s.commonBack) }
        }
    }
}

@Composable
private fun PadKey(label: String, onClick: () -> Unit) =
    OutlinedButton(onClick, Modifier.size(64.dp), shape = CircleShape) { Text(label, style = MaterialTheme.typography.titleMedium) }

/** The words of the app lock's rows. */
object AppLockWords {
    /** The kids row's detail: what the kids lock does now. */
    fun kidsDetail(lock: AppLockSettings, s: Messages = L): String = when {
        !lock.kids -> s.lockKidsOff
        lock.kidsChats.isEmpty() -> s.lockKidsNoChats
        else -> s.lockKidsOn(lock.kidsChats.size)
    }
}
