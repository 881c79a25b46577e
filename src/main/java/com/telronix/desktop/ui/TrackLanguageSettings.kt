/*
 * Builds the settings rows for the preferred audio language, the subtitle mode and the subtitle
 * language, plus a dialog that lists the languages learnt per series. Each row is a ChoiceSetting:
 * a Setting whose trailing area shows the current value and opens a dropdown of MenuChoice
 * entries. Picking an entry closes the menu and runs that entry's pick lambda. Each pick copies
 * the current TrackPreferences with one or two fields changed and hands the copy to
 * SettingsStore.setTrackPreferences in a coroutine on the caller's scope. The learnt-languages
 * dialog reads SettingsStore.learntLanguages as a flow and can forget one entry or all of them.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.telronix.data.SettingsStore
import com.telronix.player.SubtitleMode
import com.telronix.player.TrackLanguages
import com.telronix.player.TrackPreferences
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sélecteurs de langue audio et sous-titres des réglages.
 *
 *  En tête de liste, le choix « Automatique » (et « Off » pour les sous-titres) vide le code de langue
 *  enregistré ; les autres choix enregistrent le code de la langue choisie. Les libellés viennent des
 *  Messages chargés. */
@Composable
fun AudioLanguageSetting(
    settings: SettingsStore,
    prefs: TrackPreferences,
    scope: CoroutineScope,
) {
    val s = localStrings.current
    // The list is remembered with the messages tag as its key, so it is rebuilt when the UI
    // language changes and is otherwise computed once for this call site.
    val languages = remember(s.messages.tag) { TrackLanguages.choices() }
    // When no audio language is stored, the row shows the Automatic label instead of a language
    // name.
    ChoiceSetting(
        title = s.settingsAudioLanguage,
        detail = s.settingsTrackLanguagesNote,
        icon = TmIcons.audio,
        current = prefs.audioLanguage?.let(TrackLanguages::name) ?: s.settingsLanguageAutomatic,
        choices = buildList {
            // The Automatic entry always comes first and is selected only while audioLanguage is
            // null.
            add(
                MenuChoice(
                    label = s.settingsLanguageAutomatic,
                    detail = s.settingsAudioLanguageAuto,
                    selected = prefs.audioLanguage == null,
                    pick = remember(prefs, scope, settings) { { saveAudioLanguage(scope, settings, prefs.copy(audioLanguage = null)) } },
                ),
            )
            // Each code gets its own entry. Its pick lambda is remembered with the code and the
            // current prefs as keys, so it never writes a copy built from outdated preferences.
            addAll(
                languages.map { code ->
                    MenuChoice(
                        label = TrackLanguages.name(code),
                        selected = prefs.audioLanguage == code,
                        pick = remember(code, prefs, scope, settings) {
                            { saveAudioLanguage(scope, settings, prefs.copy(audioLanguage = code)) }
                        },
                    )
                },
            )
        },
    )
}

/**
 * Emits two rows: first the subtitle mode, then the subtitle language. Both rows save through the
 * same full TrackPreferences copy.
 */
@Composable
fun SubtitleLanguageSettings(
    settings: SettingsStore,
    prefs: TrackPreferences,
    scope: CoroutineScope,
) {
    val s = localStrings.current
    val languages = remember(s.messages.tag) { TrackLanguages.choices() }
    // Offers one entry per SubtitleMode, in declaration order. Picking a mode changes only the
    // mode and leaves subtitleLanguage and subtitlesOff as they are.
    ChoiceSetting(
        title = s.settingsSubtitleMode,
        detail = prefs.mode.detail,
        icon = TmIcons.subtitles,
        current = prefs.mode.label,
        choices = SubtitleMode.entries.map { mode ->
            MenuChoice(
                label = mode.label,
                detail = mode.detail,
                selected = prefs.mode == mode,
                pick = remember(mode, prefs, scope, settings) {
                    { saveSubtitleLanguage(scope, settings, prefs.copy(mode = mode)) }
                },
            )
        },
    )

    // The language row has three states. Off wins whatever language is stored. Automatic means no
    // language and not off. Any other case means a specific language.
    val automatic = prefs.subtitleLanguage == null && !prefs.subtitlesOff
    ChoiceSetting(
        title = s.settingsSubtitleLanguage,
        detail = when {
            // Off is checked before automatic, so an off preference that still holds a language
            // code reads as Off.
            prefs.subtitlesOff -> s.settingsSubtitleLanguageOff
            automatic -> s.settingsSubtitleLanguageAuto
            else -> s.settingsTrackLanguagesNote
        },
        icon = TmIcons.language,
        current = when {
            // For a specific language, the row shows prefs.subtitleSummary rather than the name of
            // the stored code.
            prefs.subtitlesOff -> s.commonOff
            automatic -> s.settingsLanguageAutomatic
            else -> prefs.subtitleSummary
        },
        choices = buildList {
            // Picking Automatic clears both the language and the off flag. Without clearing the
            // flag, an earlier Off would still win in the checks above.
            add(
                MenuChoice(
                    label = s.settingsLanguageAutomatic,
                    detail = s.settingsSubtitleLanguageAuto,
                    selected = automatic,
                    pick = remember(prefs, scope, settings) {
                        { saveSubtitleLanguage(scope, settings, prefs.copy(subtitleLanguage = null, subtitlesOff = false)) }
                    },
                ),
            )
            // Picking Off also clears the stored language. A later Automatic pick therefore starts
            // from a null language.
            add(
                MenuChoice(
                    label = s.commonOff,
                    detail = s.settingsSubtitleLanguageOff,
                    selected = prefs.subtitlesOff,
                    pick = remember(prefs, scope, settings) {
                        { saveSubtitleLanguage(scope, settings, prefs.copy(subtitleLanguage = null, subtitlesOff = true)) }
                    },
                ),
            )
            // A language entry is selected only when subtitles are not off. For example, with a
            // stored code and subtitlesOff true, only Off shows the check mark. Picking a language
            // sets its code and clears the off flag.
            addAll(
                languages.map { code ->
                    MenuChoice(
                        label = TrackLanguages.name(code),
                        selected = !prefs.subtitlesOff && prefs.subtitleLanguage == code,
                        pick = remember(code, prefs, scope, settings) {
                            {
                                saveSubtitleLanguage(
                                    scope,
                                    settings,
                                    prefs.copy(subtitleLanguage = code, subtitlesOff = false),
                                )
                            }
                        },
                    )
                },
            )
        },
    )
}

/**
 * Shows the current value with a chevron, and the whole Setting row opens the dropdown. The open
 * state belongs to each call site, so the two subtitle rows keep separate menus.
 */
@Composable
private fun ChoiceSetting(
    title: String,
    detail: String,
    icon: ImageVector,
    current: String,
    choices: List<MenuChoice>,
) {
    var open by remember { mutableStateOf(false) }
    Setting(title, detail, icon = icon, onClick = { open = true }) {
        // The Box holds both the value row and the menu, so the DropdownMenu opens next to the
        // displayed value.
        Box {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(current, style = MaterialTheme.typography.bodyMedium, color = Tone.muted, maxLines = 1)
                Spacer(Modifier.width(6.dp))
                Icon(TmIcons.chevronDown, null, Modifier.size(18.dp), tint = Tone.muted)
            }
            // Hauteur bornée : une longue liste de langues dépasse vite l'écran, le menu défile alors.
            com.telronix.ui.nav.BackHandler(open) { open = false }
            // Dismissing the menu, for example by clicking outside it, resets open without running
            // any pick.
            DropdownMenu(open, { open = false }, modifier = Modifier.heightIn(max = 420.dp)) {
                choices.forEach { choice ->
                    DropdownMenuItem(
                        text = {
                            Column {
                                // The selected entry is drawn in the accent colour. Entries with a
                                // null detail show only their label.
                                Text(choice.label, color = if (choice.selected) Tone.accent else MaterialTheme.colorScheme.onSurface)
                                choice.detail?.let {
                                    Text(it, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        },
                        onClick = {
                            open = false
                            choice.pick()
                        },
                        trailingIcon = if (choice.selected) {
                            {
                                // The check mark appears only on the selected entry.
                                Icon(
                                    TmIcons.check,
                                    null,
                                    Modifier.size(18.dp),
                                    tint = Tone.accent,
                                )
                            }
                        } else {
                            // Unselected entries have no trailing icon slot at all.
                            null
                        },
                    )
                }
            }
        }
    }
}

/**
 * Shows an Action row with the number of learnt entries. Clicking it opens a dialog where entries
 * can be forgotten one at a time or all together.
 */
@Composable
fun LearntLanguagesSetting(settings: SettingsStore, scope: CoroutineScope) {
    val s = localStrings.current
    // Until the flow emits, the list is empty. During that time the row reads as empty and the
    // dialog hides Forget all.
    val learnt by settings.learntLanguages.collectAsState(initial = emptyList())
    var open by remember { mutableStateOf(false) }

    Action(
        title = s.settingsLearntLanguages,
        detail = if (learnt.isEmpty()) s.settingsLearntLanguagesEmpty
        else s.settingsLearntLanguagesCount(learnt.size),
        icon = TmIcons.history,
        onClick = { open = true },
    )

    // The dialog is composed only while open. Closing it removes it from the composition.
    if (!open) return
    TmAlertDialog(
        onDismissRequest = { open = false },
        title = { Text(s.settingsLearntLanguages) },
        confirmButton = { TextButton({ open = false }) { Text(s.commonClose) } },
        dismissButton = if (learnt.isEmpty()) null else {
            {
                // Forget all leaves the dialog open. The flow then delivers the emptied list,
                // which hides this button and switches the text to the empty message.
                TextButton({ scope.launch { clearAllLearntLanguages(settings) } }) {
                    Text(s.settingsLearntLanguagesForgetAll)
                }
            }
        },
    ) {
        // Size is capped and content scrolls, so a long list stays inside the dialog.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                if (learnt.isEmpty()) s.settingsLearntLanguagesEmpty else s.settingsLearntLanguagesNote,
                style = MaterialTheme.typography.bodyMedium,
                color = Tone.muted,
            )
            // Each learnt series gets a row with its own Forget button, which clears only that
            // series.
            learnt.forEach { series ->
                Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The text column takes the remaining width, so the Forget button keeps its
                    // place beside long names.
                    Column(Modifier.weight(1f)) {
                        Text(series.name, style = MaterialTheme.typography.bodyLarge, color = Tone.text, maxLines = 2)
                        Text(series.line(), style = MaterialTheme.typography.bodyMedium, color = Tone.muted, maxLines = 2)
                    }
                    TextButton({
                        scope.launch { clearLearntLanguage(settings, series) }
                    }) {
                        Text(s.settingsLearntLanguagesForget)
                    }
                }
            }
        }
    }
}

/**
 * Writes the whole next TrackPreferences object. Fields that the copy left alone keep the values
 * they had when the pick lambda was built. The returned Job is ignored by callers.
 */
private fun saveAudioLanguage(
    scope: CoroutineScope,
    settings: SettingsStore,
    next: TrackPreferences,
) = scope.launch { settings.setTrackPreferences(next) }

/**
 * Does the same as saveAudioLanguage: one coroutine on the given scope that writes the full
 * preferences object.
 */
private fun saveSubtitleLanguage(
    scope: CoroutineScope,
    settings: SettingsStore,
    next: TrackPreferences,
) = scope.launch { settings.setTrackPreferences(next) }
