/*
 * Small building blocks that the settings pages compose: text and button primitives, detail rows
 * placed under a settings row, segment pickers, size-limit prompts, and dialogs for language,
 * subtitle style and release notes. Most changes are saved by launching a SettingsStore call on a
 * coroutine scope the caller passes in, so click handlers return at once. Several rows pass their
 * current value through rememberUpdatedState, so the sections they call read the latest value. The
 * size prompts use a blocking Swing dialog, not a Compose one.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.data.Accent
import com.telronix.data.AppTypeface
import com.telronix.data.AppearanceSnapshot
import com.telronix.data.HistoryUndo
import com.telronix.data.LearntSeries
import com.telronix.data.ResumeRewind
import com.telronix.data.SettingsStore
import com.telronix.data.SizeFilter
import com.telronix.data.ThemeChoice
import com.telronix.data.UiScale
import com.telronix.data.WatchedStore
import com.telronix.desktop.DesktopLayout
import com.telronix.desktop.DesktopSettings
import com.telronix.i18n.Messages
import com.telronix.i18n.Translator
import com.telronix.player.SubtitleStyle
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.components.settingsDividerStart
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import java.util.Locale
import javax.swing.JOptionPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The small pieces the settings pages (SettingsPages*.kt, SettingsPagesKt*.kt) call into.

/** A line of text in a row's control: [s] is its size in sp, [b] makes it bold. */
@Composable
internal fun P(text: String, m: Modifier = Modifier, s: Int = 14, b: Boolean = false, c: Color = Tone.text) =
    Text(text, m, color = c, fontSize = s.sp, fontWeight = if (b) FontWeight.Bold else null)

/** A small outlined button in a row's control; the click is [onClick], or one in [m]. */
@Composable
internal fun Button(text: String, m: Modifier = Modifier, small: Boolean = false, onClick: (() -> Unit)? = null) {
    val shape = RoundedCornerShape(8.dp)
    // The caller's modifier comes first and the click comes before the border and padding, so the
    // whole padded box takes the click. With onClick null, only a click already in m does
    // anything.
    Box(
        m.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).border(1.dp, Tone.outline, shape)
            .padding(horizontal = if (small) 8.dp else 14.dp, vertical = if (small) 2.dp else 6.dp),
    ) { Text(text, color = Tone.text, style = MaterialTheme.typography.labelLarge) }
}

/** The resume rewind as the row shows it. */
internal fun formatRewind(ms: Long): String = ResumeRewind.label(ms)

/** The extra line under a settings row, indented to its words, inside the row's card. */
@Composable
private fun UnderRow(content: @Composable () -> Unit) =
    Box(Modifier.layoutId(SettingsPart.Row).fillMaxWidth().padding(start = settingsDividerStart, end = 16.dp, bottom = 12.dp)) { content() }

/**
 * rememberUpdatedState hands the section a State that follows each new theme on recomposition.
 */
@Composable
internal fun themeDetailRow(scope: CoroutineScope, settings: SettingsStore, theme: ThemeChoice) =
    UnderRow { appearanceThemeSection(scope, settings, rememberUpdatedState(theme)) }

/**
 * Unlike the rows around it, this one is not wrapped in UnderRow, so the section handles its own
 * placement.
 */
@Composable
internal fun pureBlackRevealRow(s: Messages, scope: CoroutineScope, settings: SettingsStore, pureBlack: Boolean) =
    appearancePureBlackSection(s, scope, settings, rememberUpdatedState(pureBlack))

@Composable
internal fun accentRow(scope: CoroutineScope, settings: SettingsStore, accent: Accent, customAccent: Int?) =
    UnderRow { appearanceAccentSection(scope, settings, rememberUpdatedState(accent), rememberUpdatedState(customAccent)) }

@Composable
internal fun typefaceRow(scope: CoroutineScope, settings: SettingsStore, typeface: AppTypeface) = UnderRow {
    // The pick launches the save on scope, so the segment's click handler never suspends.
    Segments(AppTypeface.entries, typeface, { appTypefaceLabel(it) }) { scope.launch { setTypeface(settings, it) } }
}

@Composable
internal fun layoutRow(state: ShellState, desktop: DesktopSettings) = UnderRow {
    val s = LocalStrings.current
    // A non-null BigScreen.override wins over the saved layout, so the highlighted segment is the
    // layout in force. pickLayout is called directly, with no coroutine.
    Segments(DesktopLayout.entries, BigScreen.override ?: desktop.layout,
        { if (it == DesktopLayout.Tv) s.settingsLayoutTv else s.settingsLayoutDesktop }) { pickLayout(state, it) }
}

@Composable
internal fun interfaceSizeRow(scope: CoroutineScope, settings: SettingsStore, uiScale: UiScale) = UnderRow {
    // The label is the factor as a percentage, truncated by toInt: 1.25 shows "125%", and 1.125
    // would show "112%".
    Segments(UiScale.entries, uiScale, { "${(it.factor * 100).toInt()}%" }) { scope.launch { setUiScale(settings, it) } }
}

/**
 * copy changes only this flag; every other preference in the snapshot is kept.
 */
internal fun onStartFullscreenChange(state: ShellState, on: Boolean) = state.extras.prefs.update { it.copy(startFullscreen = on) }

internal fun onSystemTitleBarChange(state: ShellState, on: Boolean) = state.extras.prefs.update { it.copy(systemTitleBar = on) }

internal fun onCompactNavChange(scope: CoroutineScope, settings: SettingsStore, on: Boolean) {
    scope.launch { setCompactNav(settings, on) }
}

internal suspend fun resetAppearanceDefaults(settings: SettingsStore, undo: MutableState<AppearanceSnapshot?>) =
    resetAppearanceAndUpdate(settings, undo)

internal suspend fun undoAppearance(settings: SettingsStore, snapshot: AppearanceSnapshot) = restoreAppearance(settings, snapshot)

/**
 * Asks for the smallest file size to show, among the filter's notches up to the largest, in a
 * system dialog; a pick is saved.
 */
internal fun promptSmallest(scope: CoroutineScope, settings: SettingsStore, min: Long, max: Long) =
    promptSize(LocalStrings.current.settingsSmallest, SizeFilter.NOTCHES.filter { it <= max }, min) {
        // The smallest-size prompt offers only notches at or below the current largest, so a pick
        // can't exceed the other bound.
        scope.launch { settings.setMinSizeBytes(it) }
    }

/** Asks for the largest file size to show, among the notches down to the smallest. */
internal fun promptLargest(scope: CoroutineScope, settings: SettingsStore, max: Long, min: Long) =
    promptSize(LocalStrings.current.settingsLargest, SizeFilter.NOTCHES.filter { it >= min }, max) {
        // Likewise, only notches at or above the current smallest are offered here.
        scope.launch { settings.setMaxSizeBytes(it) }
    }

private fun promptSize(title: String, notches: List<Long>, now: Long, save: (Long) -> Unit) {
    val labels = notches.map(SizeFilter::label).toTypedArray()
    // With a selection array, the dialog shows a list preselected to the current value's label. It
    // blocks the calling thread until closed and returns null on cancel.
    val picked = JOptionPane.showInputDialog(null, title, title, JOptionPane.QUESTION_MESSAGE, null, labels, SizeFilter.label(now))
    // indexOf(null) is -1, so a cancel saves nothing. labels were built from notches in the same
    // order, so the index maps back to its byte value. If two notches shared a label, the first
    // would win.
    labels.indexOf(picked).takeIf { it >= 0 }?.let { save(notches[it]) }
}

internal suspend fun resetSizeLimits(settings: SettingsStore) = setDefaultSizeLimits(settings)

/** The Library page's "clear history": Continue watching and the watched list, in one undoable edit. */
internal suspend fun undoHistoryEdit(settings: SettingsStore, watched: WatchedStore): HistoryUndo = clearHistory(settings, watched)

/**
 * Each call builds the forget action and invokes it at once.
 */
internal suspend fun clearAllLearntLanguages(settings: SettingsStore) = ForgetAllLearntLanguages(settings)()

internal suspend fun clearLearntLanguage(settings: SettingsStore, series: LearntSeries) = ForgetLearntLanguages(settings, series)()

/** The sign-out row, in the danger colour. */
@Composable
internal fun SignOutButton(label: String, onClick: () -> Unit) =
    Action(label, "", com.telronix.ui.icons.TmIcons.close, titleColor = Tone.danger, iconTint = Tone.danger, end = RowEnd.None, onClick = onClick)

/**
 * The interface language: "Automatic" follows the system (saved as ""), then each language the
 * interface is written in, by its own name. A pick is saved and the popup closes.
 */
@Composable
internal fun LanguagePopup(settings: SettingsStore, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Read once per composition. A blank tag, whitespace included, marks "Automatic" as chosen.
    val saved = settings.language.value
    // The save is launched and the popup closes at once, without waiting for the save to finish.
    val pick: (String) -> Unit = { tag -> scope.launch { settings.setLanguage(tag) }; onDismiss() }
    TmAlertDialog(onDismiss, confirm = { TextButton(onDismiss) { Text(s.commonClose) } }, title = { Text(s.settingsLanguage) }) {
        Column {
            LanguageLine(s.settingsLanguageAutomatic, saved.isBlank()) { pick("") }
            Translator.languages.forEach { lang ->
                val locale = Locale.forLanguageTag(lang.tag)
                // Each language is named in itself and capitalised by its own locale's rules: the
                // tag "fr" gives "français", shown as "Français".
                LanguageLine(locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }, saved == lang.tag) { pick(lang.tag) }
            }
        }
    }
}

/**
 * The chosen line is drawn in the accent colour, and the full width is clickable.
 */
@Composable
private fun LanguageLine(name: String, chosen: Boolean, onClick: () -> Unit) =
    Text(name, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        color = if (chosen) Tone.accent else Tone.text, style = MaterialTheme.typography.bodyLarge)

/** A small sample of the app in the chosen theme, accent and typeface. */
@Composable
internal fun AppearancePreview() {
    val s = LocalStrings.current
    Row(
        Modifier.fillMaxWidth().background(Tone.background, RoundedCornerShape(12.dp)).border(1.dp, Tone.outline, RoundedCornerShape(12.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // A plain block stands in for a poster, and the text column takes the width left over.
        Box(Modifier.size(96.dp, 56.dp).background(Tone.surfaceHigh, RoundedCornerShape(8.dp)))
        Column(Modifier.weight(1f)) {
            Text(s.settingsPreviewTitle, color = Tone.text, style = MaterialTheme.typography.titleMedium)
            Text(s.settingsPreviewBody, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
        }
        // A corner percentage of 50 rounds the label into a pill.
        Text(s.commonPlay, Modifier.background(Tone.accent, RoundedCornerShape(50)).padding(horizontal = 14.dp, vertical = 6.dp), color = Tone.onAccent)
    }
}

/**
 * The subtitle style: size, colour, outline, a box behind the text, bold, and the lift from the
 * bottom edge, saved as they change; "Reset" brings the defaults back. A sample line shows the style.
 */
@Composable
internal fun SubtitleStyleDialog(settings: SettingsStore, style: SubtitleStyle, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Reset only launches resetSubtitleStyle. The controls show the new values once the caller
    // recomposes with the saved style, since style is a parameter here.
    TmAlertDialog(
        onDismiss, confirm = { TextButton(onDismiss) { Text(s.commonDone) } },
        dismiss = { TextButton({ scope.launch { resetSubtitleStyle(settings) } }) { Text(s.commonReset) } },
        title = { Text(s.settingsSubtitleStyle) },
    ) { SubtitleStyleControls(style, Modifier.width(420.dp)) { next -> scope.launch { settings.setSubtitleStyle(next) } } }
}

/** The style's controls, shared by the settings dialog and the player menu's style page; [save] gets each change. */
@Composable
internal fun SubtitleStyleControls(style: SubtitleStyle, m: Modifier = Modifier, ink: Color = Tone.text, save: (SubtitleStyle) -> Unit) {
    val s = LocalStrings.current
    Column(m, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.fillMaxWidth().background(Color(0xFF30343A), RoundedCornerShape(8.dp)).padding(16.dp), contentAlignment = Alignment.Center) {
            // Size and line height scale together: scale 1.5 gives 24sp text on 33sp lines. The
            // box behind the text uses the chosen opacity as its alpha.
            Text(s.subtitleSample, Modifier.background(Color.Black.copy(alpha = style.backgroundOpacity)).padding(horizontal = 4.dp),
                color = Color(style.color), fontSize = (16 * style.scale).sp, lineHeight = (22 * style.scale).sp, fontWeight = if (style.bold) FontWeight.Bold else null)
        }
        // The label takes the summary's first word, or the whole summary if it has no space.
        P(s.subtitleSize(style.summary().substringBefore(' ')), c = ink)
        // Five steps over 0.5..2 give seven stops, 0.25 apart: 0.5, 0.75, and so on up to 2.0.
        Slider(style.scale, { save(style.copy(scale = it)) }, valueRange = 0.5f..2f, steps = 5)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(0xFFFFFFFF, 0xFFFFEB3B, 0xFF80DEEA).forEach { argb ->
                Box(Modifier.size(32.dp).background(Color(argb), RoundedCornerShape(4.dp))
                    .then(if (style.color == argb.toInt()) Modifier.border(2.dp, Tone.accent, RoundedCornerShape(4.dp)) else Modifier)
                    .clickable { save(style.copy(color = argb.toInt())) })
            }
        }
        SwitchLine(s.subtitleOutline, style.outline, ink) { save(style.copy(outline = it)) }
        SwitchLine(s.subtitleBold, style.bold, ink) { save(style.copy(bold = it)) }
        P(s.subtitleBox, c = ink)
        // With no range given, the slider runs from 0 to 1, matching an alpha.
        Slider(style.backgroundOpacity, { save(style.copy(backgroundOpacity = it)) })
        P(s.subtitleLift(style.marginPct), c = ink)
        // Nineteen steps over 0..20 give 21 whole-number stops. toInt truncates any in-between
        // value.
        Slider(style.marginPct.toFloat(), { save(style.copy(marginPct = it.toInt())) }, valueRange = 0f..20f, steps = 19)
    }
}

@Composable
private fun SwitchLine(label: String, on: Boolean, ink: Color, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the spare width, which pushes the switch to the row's end.
        Text(label, Modifier.weight(1f), color = ink)
        Switch(on, onChange)
    }

/** The "Buy me a coffee" button of the About page's support group. */
@Composable
internal fun CoffeeButton(onClick: () -> Unit) =
    androidx.compose.material3.Button(onClick, colors = androidx.compose.material3.ButtonDefaults.buttonColors(Color(0xFFFFDD00), Color.Black)) {
        Text(LocalStrings.current.supportCoffee)
    }

/** What changed in version 1.27.0: the release is named, and its notes open on the changelog page. */
@Composable
internal fun WhatsNewPopup(onDismiss: () -> Unit) {
    val s = LocalStrings.current
    // The dismiss slot holds the changelog button, which opens the page in the system browser and
    // leaves the popup open. Only the confirm button closes it.
    TmAlertDialog(
        onDismiss, confirm = { TextButton(onDismiss) { Text(s.commonClose) } },
        dismiss = { TextButton({ com.telronix.desktop.os.OpenExternal.browse("https://app-site.example/changelog/") }) { Text(s.settingsChangelog) } },
        title = { Text(s.settingsWhatsNew) },
    ) { Text(s.settingsWhatsNewDetail("1.27.0"), color = Tone.muted) }
}
