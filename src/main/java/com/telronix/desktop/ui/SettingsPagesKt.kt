/*
 * Builds the appearance and interface part of the desktop settings screen as one composable. Each
 * setting flow is collected as Compose state, and the rows are emitted in a fixed order. Row
 * callbacks launch suspend writes on a single remembered coroutine scope. Desktop-only preferences
 * are read from state.extras.prefs.state instead of settings. Two pieces of remembered local state
 * drive the tail of the function: an undo snapshot switches the reset row between reset and undo,
 * and a flag shows the language popup.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.dp

import com.telronix.data.Accent
import com.telronix.data.AppTypeface
import com.telronix.data.ThemeChoice
import com.telronix.desktop.os.WindowChromeMode
import com.telronix.ui.components.RevealUnder
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.i18n.languageRowDetail
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.rememberUiScale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppearanceRows(state: ShellState) {
    // Appearance: a live preview, then the visual options.
    val s = LocalStrings.current
    val settings = state.settings
    val scope = rememberCoroutineScope()
    // Each initial value is shown only until its flow first emits, so the first frame can briefly
    // show defaults.
    val theme by settings.themeChoice.collectAsState(ThemeChoice.default)
    val pureBlack by settings.pureBlack.collectAsState(false)
    val accent by settings.accent.collectAsState(Accent.default)
    val customAccent by settings.customAccent.collectAsState(null)
    val typeface by settings.typeface.collectAsState(AppTypeface.default)
    val highContrast by settings.highContrast.collectAsState(false)
    // Session-only undo for "Reset to defaults"; the snapshot expires after ten seconds.
    val undo = remember { mutableStateOf<com.telronix.data.AppearanceSnapshot?>(null) }
    // The effect is keyed on the snapshot, so each new snapshot cancels the old delay and restarts
    // the ten-second timer. Clearing the snapshot also restarts the effect, and the null case then
    // does nothing. For example, a reset at t=0 is cleared at t=10s unless it was undone earlier.
    LaunchedEffect(undo.value) {
        if (undo.value != null) { delay(10_000); undo.value = null }
    }
    val language by settings.language.collectAsState("")
    val uiScale by rememberUiScale(settings)
    val compactNav by settings.compactNav.collectAsState(false)
    // collectAsState() without an initial value reads a StateFlow's current value, so desktop is
    // never empty.
    val desktop by state.extras.prefs.state.collectAsState()
    val pickingLanguage = remember { mutableStateOf(false) }

    Setting(s.settingsAppearancePreview, "", expandedContent = {
        Box(Modifier.layoutId(SettingsPart.Row).padding(horizontal = 18.dp, vertical = 12.dp)) {
            AppearancePreview()
        }
    })
    Setting(
        s.settingsTheme,
        if (theme == ThemeChoice.System) s.themeSystemDesktopDetail else theme.description,
        icon = TmIcons.theme,
        expandedContent = { themeDetailRow(scope, settings, theme) },
    )
    // The pure-black row appears only for themes whose offersPureBlack is true.
    RevealUnder(theme.offersPureBlack, Modifier.layoutId(SettingsPart.Row)) {
        pureBlackRevealRow(s, scope, settings, pureBlack)
    }
    Setting(
        s.settingsAccent, s.settingsAccentDetail, icon = TmIcons.accent,
        expandedContent = { accentRow(scope, settings, accent, customAccent) },
    )
    Setting(
        s.settingsTypeface, s.settingsTypefaceDetail, icon = TmIcons.textSize,
        expandedContent = { typefaceRow(scope, settings, typeface) },
    )
    Toggle(s.settingsHighContrast, s.settingsHighContrastDetail, highContrast, icon = TmIcons.theme) { on ->
        scope.launch { settings.setHighContrast(on) }
    }

    // ── Interface ─────────────────────────────────────────────────────────────
    Action(s.settingsLanguage, languageRowDetail(s, language), icon = TmIcons.language) {
        pickingLanguage.value = true
    }
    Setting(
        s.settingsLayout, s.settingsLayoutDetailDesktop,
        icon = TmIcons.tv, expandedContent = { layoutRow(state, desktop) },
    )
    Setting(
        s.interfaceSize, s.interfaceSizeDetail,
        icon = TmIcons.textSize, expandedContent = { interfaceSizeRow(scope, settings, uiScale) },
    )
    Toggle(
        s.settingsStartFullscreen,
        if (desktop.startFullscreen) s.settingsStartFullscreenOn else s.settingsStartFullscreenOff,
        desktop.startFullscreen, icon = TmIcons.fullscreen,
    ) { on -> onStartFullscreenChange(state, on) }
    Toggle(
        s.settingsCompactNav,
        if (compactNav) s.settingsCompactNavOn("desktop") else s.settingsCompactNavOff("desktop"),
        compactNav, icon = TmIcons.grid,
    ) { on -> onCompactNavChange(scope, settings, on) }
    // Shown only when the window chrome is drawn in-app.
    if (remember { WindowChromeMode.current(false).inApp }) {
        Toggle(
            s.settingsSystemTitleBar,
            if (desktop.systemTitleBar) s.settingsSystemTitleBarOn else s.settingsSystemTitleBarOff,
            desktop.systemTitleBar, icon = TmIcons.windowMaximize,
        ) { on -> onSystemTitleBarChange(state, on) }
    }
    // Reading the snapshot once keeps the label, the detail and the click branch consistent within
    // one composition.
    val snapshot = undo.value
    Action(
        if (snapshot == null) s.settingsAppearanceDefaults else s.settingsAppearanceUndo,
        if (snapshot == null) s.settingsAppearanceDefaultsDetail else s.settingsAppearanceDefaultsDone,
        icon = TmIcons.refresh,
    ) {
        if (snapshot == null) {
            // undo is set to null everywhere else in this function, so a non-null snapshot can
            // only come from resetAppearanceDefaults, which receives the holder.
            scope.launch { resetAppearanceDefaults(settings, undo) }
        } else {
            // Clearing first flips the row back to its reset label at once, so a second tap cannot
            // replay the same snapshot.
            undo.value = null // consume
            scope.launch { undoAppearance(settings, snapshot) }
        }
    }

    // The language action sets this flag, and the popup's dismiss callback clears it.
    if (pickingLanguage.value) LanguagePopup(settings) { pickingLanguage.value = false }
}
