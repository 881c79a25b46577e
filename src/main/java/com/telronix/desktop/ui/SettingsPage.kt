/*
 * Lays out the Settings page, the overlays stacked on it, and the first-run tour overlay.
 * SettingsPage keeps remembered state for the open category, the setup step being jumped to and
 * which overlay is up. SettingsPages gets callbacks that set that state, and each change brings up
 * PinSheet, KidsChatsPicker or AboutOverlay. These are drawn after the page's Row inside one Box,
 * so they sit on top of it. PinSheet moves between flows through its next callback, with a
 * change's check step leading into choosing the new PIN. TourOverlay draws its content only while
 * the stored tour state is Pending, and closing it marks the tour done.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.telronix.data.Account
import com.telronix.data.ChatSummary
import com.telronix.data.PageQueries
import com.telronix.data.SettingsStore
import com.telronix.ui.components.JumpTarget
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.lock.PinPad
import com.telronix.ui.lock.PinPurpose
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.onboarding.SetupStep
import com.telronix.ui.onboarding.TourOnly
import com.telronix.ui.settings.DevicesScreen
import com.telronix.ui.settings.DevicesScreenState
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Settings page: the categories down the side and the open one's rows beside them; on a narrow
 * window the categories alone, then the open one with a way back. [settingsAsk] is a category to
 * open at once (the page then calls [onClose] to say it was taken). Over the page: the PIN sheet,
 * the kids' chat picker, the devices screen and the About page.
 */
@Composable
fun SettingsPage(
    state: ShellState,
    appVersion: String,
    allChats: List<ChatSummary>,
    account: Account?,
    settingsAsk: SettingsCategory?,
    onClose: () -> Unit,
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val keyboard = remember { KeyboardFocus() }
    // Null means no category was picked: a wide window then shows Appearance, while a narrow one
    // shows only the category list.
    var open by remember { mutableStateOf<SettingsCategory?>(null) }
    // Set on every category click and on settingsAsk, and handed to focusSettingsPage with the
    // other focus targets.
    val returnTo = remember { mutableStateOf<SettingsCategory?>(null) }
    // The step whose row should be scrolled into view; the effect below clears it after the
    // reveal.
    val jumpTo = remember { mutableStateOf<SetupStep?>(null) }
    // Handed to SettingsPages, and cleared when the user picks a category by hand.
    var cameFrom by remember { mutableStateOf<SetupStep?>(null) }
    var pinFlow by remember { mutableStateOf<DesktopPinFlow?>(null) }
    var kidsChats by remember { mutableStateOf(false) }
    var about by remember { mutableStateOf<AboutView?>(null) }
    // Holds one JumpTarget per SetupStep, so the getValue below finds an entry for any step.
    val jumps = remember { SetupStep.entries.associateWith { JumpTarget() } }
    val backFocus = remember { FocusRequester() }
    val categoryFocus = remember { SettingsCategory.entries.associateWith { FocusRequester() } }
    // If SettingsCategory.holding finds no category for the step, only cameFrom changes and no
    // page opens.
    val jump: (SetupStep) -> Unit = { step ->
        cameFrom = step
        SettingsCategory.holding(step)?.let { open = it; jumpTo.value = step }
    }
    // Keyed on settingsAsk, so each new request runs once and null does nothing. For example,
    // settingsAsk = Appearance opens Appearance, records it in returnTo, then calls onClose so the
    // caller can clear the request.
    LaunchedEffect(settingsAsk) { settingsAsk?.let { open = it; returnTo.value = it; onClose() } }
    // Once the jumped-to page is laid out, its row scrolls into view.
    LaunchedEffect(jumpTo.value) {
        val step = jumpTo.value ?: return@LaunchedEffect
        // Waiting one frame lets the opened page compose its rows before reveal is asked to scroll
        // to one.
        withFrameNanos { }
        // A failing reveal is swallowed, so jumpTo is still cleared below.
        runCatching { jumps.getValue(step).reveal() }
        // Clearing the key lets a later jump to the same step change jumpTo again and rerun this
        // effect.
        jumpTo.value = null
    }
    // Rebuilt on each recomposition, so the pages always see the current cameFrom and callbacks.
    val pages = SettingsPages(state, appVersion, allChats, jumps, cameFrom, jump, { pinFlow = it }, { kidsChats = true }, { about = AboutView.Links })

    BackHandler { state.backFromPage() }
    Box(Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalKeyboardFocus provides keyboard) {
            BoxWithConstraints(Modifier.fillMaxSize().tracksKeyboardFocus(keyboard)) {
                // For example, at 800.dp the list and the page sit side by side, while at 600.dp
                // only one of them shows at a time.
                val wide = maxWidth >= 720.dp
                // Reruns whenever the layout mode or the open category changes, so focus follows
                // the newly shown content.
                LaunchedEffect(wide, open) { focusSettingsPage(wide, keyboard, open, jumpTo, backFocus, returnTo, categoryFocus) }
                Row(Modifier.fillMaxSize().padding(horizontal = pageMargin(), vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    if (wide || open == null) {
                        // The list is 240.dp wide beside the page, or fills the width when it
                        // shows alone.
                        Column(Modifier.then(if (wide) Modifier.width(240.dp) else Modifier.fillMaxWidth()).fillMaxHeight().verticalScroll(rememberScrollState())) {
                            Text(s.navSettings, Modifier.padding(bottom = 12.dp), color = Tone.text, style = MaterialTheme.typography.headlineSmall)
                            account?.let { Text(it.name, Modifier.padding(bottom = 8.dp), color = Tone.muted, style = MaterialTheme.typography.bodyMedium) }
                            SettingsColumn {
                                // The highlight appears only on a wide window, and it falls to
                                // Appearance when nothing is open, matching the page chosen below.
                                SettingsCategory.entries.forEach { category ->
                                    Setting(titleOf(category), "", modifier = Modifier.focusRequester(categoryFocus.getValue(category)),
                                        icon = category.icon, selected = wide && category == (open ?: SettingsCategory.Appearance),
                                        onClick = { open = category; returnTo.value = category; cameFrom = null }) {}
                                }
                            }
                        }
                    }
                    // On a narrow window with nothing open, this gives null, so only the category
                    // list is drawn.
                    val shown = open ?: SettingsCategory.Appearance.takeIf { wide }
                    if (shown != null) {
                        // Weight 1 takes the width left beside the list, capped at 760.dp.
                        Column(Modifier.weight(1f).widthIn(max = 760.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                            // On a narrow window, both the back handler and the title's back
                            // action set open to null, which returns to the category list.
                            if (!wide) {
                                BackHandler { open = null }
                                SubPageTitle(titleOf(shown), s.aboutBackToSettings) { open = null }
                                // An empty focusable box that serves as the backFocus target
                                // passed to focusSettingsPage.
                                Box(Modifier.focusRequester(backFocus).focusable()) {}
                            }
                            pages.Content(shown)
                        }
                    }
                }
            }
        }

        // The overlay reports the next view through its callback; null closes it.
        about?.let { view -> AboutOverlay(view, appVersion, state.settings) { about = it } }
        if (kidsChats) KidsChatsPicker(state.settings) { kidsChats = false }
        // This flag lives on DevicesScreenState rather than in this page's remembered state, and
        // the close action clears it.
        if (DevicesScreenState.open) {
            // Keyed on Unit, so the disposer is created once while the devices screen stays up.
            DisposableEffect(Unit) { DevicesScreenDisposer() }
            DevicesScreen { DevicesScreenState.open = false }
        }
        // Drawn last in the Box, so the PIN sheet sits above the other overlays.
        pinFlow?.let { flow ->
            PinSheet(state.settings, flow, scope, toast, onKidsChats = { kidsChats = true }, next = { pinFlow = it })
        }
    }
}

/** The About page over Settings: its links, or the open-source notices; back leaves one then the other. */
@Composable
private fun AboutOverlay(view: AboutView, version: String, settings: SettingsStore, go: (AboutView?) -> Unit) {
    // Only the supporter flag of the counters is used, and it is passed to the About content.
    val supporter = settings.supportCounters.collectAsState().value.supporter
    // Back from Notices returns to Links; back from Links closes the overlay.
    val back = { go(if (view == AboutView.Notices) AboutView.Links else null) }
    BackHandler(onBack = back)
    Surface(Modifier.fillMaxSize(), color = Tone.background) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp).widthIn(max = 760.dp)) {
            SubPageTitle(view.title(), view.backLabel(), back)
            AboutContent(view, version, supporter) { go(AboutView.Notices) }
        }
    }
}

/**
 * The PIN sheet for one [flow]: a new PIN is typed twice, then saved ([setPinAndFinish]); a change
 * first checks the PIN in use and goes on to choose the new one ([next]); a removal checks it,
 * then removes it.
 */
@Composable
private fun PinSheet(
    settings: SettingsStore,
    flow: DesktopPinFlow,
    scope: CoroutineScope,
    toast: (String) -> Unit,
    onKidsChats: () -> Unit,
    next: (DesktopPinFlow?) -> Unit,
) {
    val s = LocalStrings.current
    val lock by settings.appLock.collectAsState()
    // Both ChangeCheck and Remove verify the PIN in use; every other flow sets a new one.
    val checking = flow == DesktopPinFlow.ChangeCheck || flow == DesktopPinFlow.Remove
    BackHandler { next(null) }
    // Keyed on the flow, so a change's second sheet starts empty.
    androidx.compose.runtime.key(flow) {
        PinPad(settings, if (checking) PinPurpose.Check else PinPurpose.Set, if (checking) s.lockEnterCurrent else s.lockNewPin,
            onEntered = { pin ->
                when (flow) {
                    // The flow change swaps the key above, so the pad for the new PIN starts
                    // empty.
                    DesktopPinFlow.ChangeCheck -> next(DesktopPinFlow.ChangeChoose)
                    // The sheet closes first, and then the removal runs in the page's scope.
                    DesktopPinFlow.Remove -> { next(null); scope.launch { removePinAndNotify(settings, toast, s) } }
                    else -> { next(null); scope.launch { setPinAndFinish(settings, pin, flow, lock, onKidsChats, toast, s) } }
                }
            },
            onBack = { next(null) },
        )
    }
}

/** The chats kids may see: every chat, ticked while allowed; a tick is saved at once. */
@Composable
private fun KidsChatsPicker(settings: SettingsStore, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Read afresh: the chat list on screen is already narrowed to the allowed chats while the lock is on.
    val chats by produceState(emptyList<ChatSummary>()) { value = runCatching { PageQueries.cache.chats() }.getOrDefault(emptyList()) }
    val chosen = settings.appLock.collectAsState().value.kidsChats
    TmAlertDialog(onDismiss, confirm = { TextButton(onDismiss) { Text(s.commonDone) } }, title = { Text(s.lockAllowedChats) }) {
        Column(Modifier.widthIn(max = 480.dp).heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            // An empty list shows the loading text, so a failed read or a lack of chats also reads
            // as loading.
            if (chats.isEmpty()) Text(s.commonLoading, color = Tone.muted)
            chats.forEach { chat ->
                val ticked = chat.id in chosen
                // The coroutine gets the ticked state and the allowed set as they were at this
                // composition.
                Row(Modifier.fillMaxWidth().clickable { scope.launch { toggleKidsChat(settings, ticked, chosen, chat) } },
                    verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox has no click handler of its own; a click anywhere on the row
                    // toggles the chat.
                    Checkbox(ticked, null)
                    Text(chat.title, color = Tone.text)
                }
            }
        }
    }
}

/** The first-run tour over the shell; finishing or skipping it marks it done. */
@Composable
internal fun tourContent(scope: CoroutineScope, state: ShellState) =
    TourOnly(onDone = { scope.launch { markTourDoneSafely(state) } })

/**
 * Shows [content] (the tour) over the shell while the tour is due, with a way to close it that
 * marks it done.
 */
@Composable
internal fun TourOverlay(state: ShellState, content: @Composable () -> Unit) {
    // Starting from Done means nothing is drawn until the store reports Pending.
    val tour by state.settings.tourState.collectAsState(SettingsStore.TourState.Done)
    if (tour != SettingsStore.TourState.Pending) return
    val scope = rememberCoroutineScope()
    Surface(Modifier.fillMaxSize(), color = Tone.background) {
        Box {
            content()
            // Once marking succeeds and tourState leaves Pending, the early return above removes
            // the overlay.
            IconButton({ scope.launch { markTourDoneSafely(state) } }, Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                Icon(TmIcons.close, LocalStrings.current.commonClose)
            }
        }
    }
}
