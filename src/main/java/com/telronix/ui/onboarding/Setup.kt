package com.telronix.ui.onboarding

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.telronix.data.AuthState
import com.telronix.data.DeviceFit
import com.telronix.data.DeviceForm
import com.telronix.data.FitRecommendation
import com.telronix.data.LightSettings
import com.telronix.data.SettingsStore
import com.telronix.data.UiScale
import com.telronix.desktop.ui.BigScreen
import com.telronix.i18n.Messages
import com.telronix.ui.components.dialogArrows
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/** The choices first-run setup asks about, in the order they are asked. */
enum class SetupStep { Device, Performance, Posters, Storage, MobileData, CrashReports }

/** Where a setup choice lives in the settings ([title]), and the way there. */
class SetupPlace(val title: String, val jump: () -> Unit)

/** The crash-report opt-in setup offers when the build can send reports ([available]). */
class CrashReporting(val available: Boolean, val onToggle: (Boolean) -> Unit)

/** Which steps setup runs, and which sign-in states are its sign-in step. */
object Setup {
    /**
     * The steps for a [form] of device: posters only when online details can be had ([online]),
     * mobile data only on a phone. The performance step is always asked; [recommendation] only
     * presets its answer.
     */
    fun stepsFor(form: DeviceForm, online: Boolean, recommendation: FitRecommendation): List<SetupStep> =
        SetupStep.entries.filter {
            when (it) {
                SetupStep.Posters -> online
                SetupStep.MobileData -> form == DeviceForm.Phone
                else -> true
            }
        }

    /** The sign-in screen is up: signed out, or part-way through signing in. */
    fun isSignInStep(auth: AuthState): Boolean =
        auth != AuthState.Connecting && auth != AuthState.Ready && auth !is AuthState.Failed
}

/** This machine's [DeviceFit], read once. */
@Composable
fun rememberDeviceFit(): DeviceFit = remember { DeviceFit.here() }

/**
 * First-run setup: one page per step of [steps], with Back and Next; Next on the last page calls
 * [finish]. A light-effects [recommendation] is applied as setup opens, and can be undone on its
 * page. The crash step is skipped when [crash] can't send reports.
 */
@Composable
fun SetupAndTour(
    settings: SettingsStore,
    steps: List<SetupStep>,
    finish: () -> Unit,
    deviceFit: DeviceFit,
    recommendation: FitRecommendation,
    crash: CrashReporting,
) {
    val s = LocalStrings.current
    val shown = remember(steps, crash) { steps.filter { it != SetupStep.CrashReports || crash.available } }
    var at by remember { mutableIntStateOf(0) }
    LaunchedEffect(recommendation) {
        if (recommendation.light) settings.setLightSettings(recommendation.applied(settings.lightSettings.value))
    }
    // The first choice (the size already chosen, on the first page) takes the focus.
    val first = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().focusRequester(first).holdsFocus(first), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 560.dp).padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(s.setupTitle, color = Tone.muted, style = MaterialTheme.typography.labelLarge)
            val step = shown.getOrNull(at)
            if (step != null) StepPage(step, settings, deviceFit, recommendation, crash, s)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (at > 0) TextButton({ at-- }) { Text(s.commonBack) }
                Spacer(Modifier.weight(1f))
                Text(s.pageOf(at + 1, shown.size.coerceAtLeast(1)), color = Tone.muted)
                Spacer(Modifier.weight(1f))
                Button({ if (at >= shown.lastIndex) finish() else at++ }) {
                    Text(if (at >= shown.lastIndex) s.commonDone else s.next)
                }
            }
        }
    }
}

/** One setup page: its question and the control that answers it, written at once. */
@Composable
private fun StepPage(
    step: SetupStep,
    settings: SettingsStore,
    fit: DeviceFit,
    recommendation: FitRecommendation,
    crash: CrashReporting,
    s: Messages,
) {
    val scope = rememberCoroutineScope()
    Text(stepTitle(step, s), color = Tone.text, style = MaterialTheme.typography.headlineSmall)
    when (step) {
        SetupStep.Device -> {
            Text(s.setupDeviceBody(fit.cores, fit.memoryMib / 1024.0), color = Tone.muted)
            val scale by settings.uiScale.collectAsState()
            ScaleChips(scale) { picked -> scope.launch { settings.setUiScale(picked) } }
        }
        SetupStep.Performance -> {
            val light by settings.lightSettings.collectAsState()
            Text(if (recommendation.light) s.setupPerformanceSuggested else s.setupPerformanceBody, color = Tone.muted)
            SwitchLine(s.setupLightEffects, light.reducedMotion && light.lightThumbnails) { on ->
                scope.launch { settings.setLightSettings(LightSettings(on, on)) }
            }
        }
        SetupStep.Posters -> Text(s.setupPostersBody, color = Tone.muted)
        SetupStep.Storage -> {
            val remove by settings.removeAfterWatching.collectAsState()
            Text(s.setupStorageBody, color = Tone.muted)
            SwitchLine(s.setupRemoveAfterWatching, remove) { on -> scope.launch { settings.setRemoveAfterWatching(on) } }
        }
        SetupStep.MobileData -> Text(s.setupMobileDataBody, color = Tone.muted)
        SetupStep.CrashReports -> {
            val on by settings.crashReports.collectAsState()
            Text(s.mainCrashDetailDesktop, color = Tone.muted)
            SwitchLine(s.mainCrashAlways, on) { crash.onToggle(it); scope.launch { settings.setCrashReports(it) } }
        }
    }
}

@Composable
private fun ScaleChips(scale: UiScale, onPick: (UiScale) -> Unit) {
    // The focus comes in on the size already chosen, so a Return meant for the step before it
    // leaves the size as it is.
    val chosen = remember { FocusRequester() }
    Row(Modifier.focusRestorer(chosen).focusGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        UiScale.entries.forEach {
            FilterChip(it == scale, { onPick(it) }, label = { Text("${(it.factor * 100).toInt()}%") },
                modifier = if (it == scale) Modifier.focusRequester(chosen) else Modifier)
        }
    }
}

@Composable
private fun SwitchLine(label: String, on: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Tone.text)
        Switch(on, onChange)
    }

private fun stepTitle(step: SetupStep, s: Messages): String = when (step) {
    SetupStep.Device -> s.setupDeviceTitle
    SetupStep.Performance -> s.setupPerformanceTitle
    SetupStep.Posters -> s.setupPostersTitle
    SetupStep.Storage -> s.setupStorageTitle
    SetupStep.MobileData -> s.setupMobileDataTitle
    SetupStep.CrashReports -> s.settingsCrashReports
}

/** The current answer of a setup step, as its row in the settings shows it. */
@Composable
private fun stepAnswer(step: SetupStep, settings: SettingsStore, s: Messages): String = when (step) {
    SetupStep.Device -> "${(settings.uiScale.collectAsState().value.factor * 100).toInt()}%"
    SetupStep.Performance -> settings.lightSettings.collectAsState().value.let { if (it.reducedMotion) s.setupLightOn else s.setupLightOff }
    SetupStep.Storage -> if (settings.removeAfterWatching.collectAsState().value) s.setupRemoveAfterWatching else s.setupKeepDownloads
    SetupStep.CrashReports -> if (settings.crashReports.collectAsState().value) s.settingsCrashReportsOn else s.settingsCrashReportsOff
    SetupStep.Posters, SetupStep.MobileData -> s.setupInSettings
}

/**
 * The choices setup made, one row each with its current answer, and where it can be changed
 * ([onJump] gives the place, or null when the answer is changed only here); then a way to run
 * setup again. The row of [onboardingFocus] is marked and takes the focus.
 */
@Composable
fun SetupChoicesList(
    settings: SettingsStore,
    onJump: (SetupStep) -> SetupPlace?,
    onReplaySetup: () -> Unit,
    modifier: Modifier = Modifier,
    deviceForm: DeviceForm,
    onboardingFocus: SetupStep?,
) {
    val s = LocalStrings.current
    val focus = remember { FocusRequester() }
    // The settings page around it scrolls.
    Column(modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Setup.stepsFor(deviceForm, true, FitRecommendation(false)).forEach { step ->
            val place = onJump(step)
            val marked = step == onboardingFocus
            Row(Modifier.fillMaxWidth().then(if (marked) Modifier.focusRequester(focus) else Modifier),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stepTitle(step, s), color = if (marked) Tone.accent else Tone.text, style = MaterialTheme.typography.bodyLarge)
                    Text(stepAnswer(step, settings, s), color = Tone.muted, style = MaterialTheme.typography.bodySmall)
                }
                if (place != null) TextButton(place.jump) { Text(place.title) }
            }
        }
        TextButton(onReplaySetup) { Text(s.setupReplay) }
    }
    LaunchedEffect(onboardingFocus) { if (onboardingFocus != null) runCatching { focus.requestFocus() } }
}

/**
 * The guided tour: a few pages on finding one's way (Home, Chats, search, the player, Settings),
 * with Back and Next. [onPlayerTour], when given, offers to go on in the player; [onDone] ends
 * the tour from its last page or by skipping.
 */
@Composable
fun TourOnly(onPlayerTour: (() -> Unit)? = null, onDone: (() -> Unit)? = null) {
    val s = LocalStrings.current
    val pages = s.tourPages
    var at by remember { mutableIntStateOf(0) }
    // Next, and Done in its place on the last page, takes the focus.
    val next = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().holdsFocus(next), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 560.dp).padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            val (title, body) = pages[at]
            Text(title, color = Tone.text, style = MaterialTheme.typography.headlineSmall)
            Text(body, color = Tone.muted, style = MaterialTheme.typography.bodyLarge)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (onDone != null && at < pages.lastIndex) TextButton(onDone) { Text(s.tourSkip) }
                if (at > 0) TextButton({ at-- }) { Text(s.commonBack) }
                Spacer(Modifier.weight(1f))
                if (at == pages.lastIndex && onPlayerTour != null) TextButton(onPlayerTour) { Text(s.tourInPlayer) }
                if (at < pages.lastIndex) Button({ at++ }, Modifier.focusRequester(next)) { Text(s.next) }
                else if (onDone != null) Button(onDone, Modifier.focusRequester(next)) { Text(s.commonDone) }
            }
        }
    }
}

/**
 * Setup, the tour and the choose-chats page hold the focus while they show, so nothing under them
 * takes a key: [target] takes it as they open and again when the focused control leaves (Back on
 * the first page, Next turning into Done), and it moves out only while [letsGo] (to what opens over
 * them). On a TV the arrows move among their controls.
 */
@Composable
internal fun Modifier.holdsFocus(target: FocusRequester, letsGo: () -> Boolean = { false }): Modifier {
    var held by remember { mutableStateOf(false) }
    LaunchedEffect(held) {
        // The page may be laid out a frame or two after it is asked for: each failed try waits one more.
        repeat(5) {
            if (held || letsGo()) return@LaunchedEffect
            withFrameNanos { }
            runCatching { target.requestFocus(FocusDirection.Enter) }
        }
    }
    return onFocusChanged { held = it.hasFocus }
        .focusProperties { onExit = { if (!letsGo()) cancelFocusChange() } }
        .then(if (BigScreen.on) Modifier.dialogArrows() else Modifier)
        .focusGroup()
}
