/*
 * Composables for the online metadata section of the desktop settings page. The group reads the
 * shared OnlineMetadata settings flow and draws a toggle row, a key row for each service and a
 * cache row. It opens each dialog by setting a remembered boolean flag, and the dialog's close
 * callback resets that flag. Each key dialog fills its draft from the store once and writes it
 * back only on OK. Every composable here draws nothing when OnlineMetadata.current is null.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telronix.i18n.Translator
import com.telronix.online.MetaWords
import com.telronix.online.OmdbState
import com.telronix.online.OnlineMetadata
import com.telronix.online.TmdbState
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The desktop editor for the online metadata settings. The shared [MetaWords]
 * turn toggles and key states into words.
 */
@Composable
fun OnlineMetadataGroup(toggleModifier: Modifier = Modifier) {
    val s = LocalStrings.current
    // Without a provided OnlineMetadata the whole group is left out, not drawn empty.
    val online = OnlineMetadata.current ?: return
    // collectAsState recomposes the group on every settings change, so a key saved in a dialog
    // updates the key row's words and colour on the next frame.
    val settings by online.settings.collectAsState()
    val keyState = online.tmdbState(settings)
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    // The dialog flags are remembered, so an open dialog survives recomposition until its callback
    // clears the flag.
    var editingKey by remember { mutableStateOf(false) }
    var editingOmdbKey by remember { mutableStateOf(false) }
    val omdbKeyState = online.omdbState(settings)
    var clearingCache by remember { mutableStateOf(false) }
    // Size of the stored cache, measured when the page opens.
    var cacheBytes by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, this runs once each time the group enters composition, reading the size on
    // the IO dispatcher. Until it returns, cacheBytes stays 0, so the clear row briefly shows the
    // empty text and is disabled.
    LaunchedEffect(Unit) { cacheBytes = withContext(Dispatchers.IO) { online.cacheSize() } }

    Group(s.metadataTitle)
    Toggle(s.metadataToggle,
        if (settings.enabled) s.metadataToggleOn else s.metadataToggleOff,
        settings.enabled,
        toggleModifier,
        TmIcons.image) { online.enabled = it }
    // The skip-times row only shows while fetching is on.
    if (settings.enabled) Toggle(s.metadataSkipTimes,
        s.metadataSkipTimesDetail,
        settings.skipTimes, icon = TmIcons.episodes) { online.skipTimes = it }
    // Key states the player cannot use are shown in the caution tone.
    Action(s.metadataKey, MetaWords.key(keyState), TmIcons.lock,
        titleColor = if (keyState == TmdbState.AppKey || keyState == TmdbState.OwnKey) Color.Unspecified
        else Tone.caution) { editingKey = true }
    // Only a refused own key is flagged in the caution tone; every other OMDb state keeps the
    // default colour.
    Action(s.metadataOmdbKey, MetaWords.omdbKey(omdbKeyState), TmIcons.lock,
        titleColor = if (omdbKeyState == OmdbState.OwnKeyRefused) Tone.caution
        else Color.Unspecified) { editingOmdbKey = true }
    // The row is enabled only when cacheBytes > 0. At 0 bytes it shows the empty text and cannot
    // open the confirm dialog.
    Action(s.metadataClearCache,
        if (cacheBytes > 0)
            s.metadataCacheDetail(Translator.messages.formatter.size(cacheBytes))
        else s.metadataCacheEmpty,
        TmIcons.delete, end = RowEnd.None, enabled = cacheBytes > 0) { clearingCache = true }

    // The message formats the same cacheBytes value the row shows, so both name the same size.
    if (clearingCache) ConfirmDialog(
        s.confirmMetadataCacheTitle,
        s.confirmMetadataCacheMessage(Translator.messages.formatter.size(cacheBytes)),
        s.commonClear, onConfirm = {
            clearingCache = false
            scope.launch {
                // The dialog flag is cleared before this coroutine starts. The boolean that
                // clearCache returns on the IO dispatcher picks which toast is shown.
                val gone = withContext(Dispatchers.IO) { online.clearCache() }
                toast(if (gone) s.toastMetadataCacheCleared
                else s.toastMetadataCacheNothingCleared)
                // The size is reset to zero in both outcomes without measuring again, which
                // disables the row.
                cacheBytes = 0L
            }
        }, onDismiss = { clearingCache = false })

    // Each lambda resets its own flag, which removes the dialog from composition.
    if (editingKey) MetadataKeyDialog { editingKey = false }
    if (editingOmdbKey) OmdbKeyDialog { editingOmdbKey = false }
}

/**
 * Where the user fills in their own TMDB key.
 *
 * The draft is written by OK alone, so Cancel leaves the stored key as it was.
 */
@Composable
fun MetadataKeyDialog(onClose: () -> Unit) {
    val s = LocalStrings.current
    val online = OnlineMetadata.current ?: return
    // remember fills the draft once from the stored own key, so later store updates do not
    // overwrite text being typed.
    var draft by remember { mutableStateOf(online.store.now.ownKey) }
    TmAlertDialog(onClose,
        confirmButton = { TextButton(onClick = {
            online.ownKey = draft
            onClose()
        }) { Text(s.commonOk) } },
        dismissButton = { TextButton(onClick = onClose) { Text(s.commonCancel) } },
        title = { Text(s.metadataKeyTitle) }) {
        Column(Modifier.width(420.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Depends on whether this build ships with a key of its own.
            Text(MetaWords.keyMessage(online.buildHasKey))
            OutlinedTextField(draft, { draft = it }, modifier = Modifier.fillMaxWidth(),
                singleLine = true, label = { Text(s.metadataKey) })
            // tmdbState() is called without the draft, so this line shows the state of the stored
            // key while the user edits.
            Text(MetaWords.key(online.tmdbState()), color = Tone.muted,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Where the user fills in their own OMDb key; written by OK alone, like the TMDB one.
 */
@Composable
fun OmdbKeyDialog(onClose: () -> Unit) {
    val s = LocalStrings.current
    val online = OnlineMetadata.current ?: return
    // The draft is filled once from the stored OMDb key, as in the TMDB dialog.
    var draft by remember { mutableStateOf(online.store.now.omdbKey) }
    TmAlertDialog(onClose,
        confirmButton = { TextButton(onClick = {
            online.omdbKey = draft
            onClose()
        }) { Text(s.commonOk) } },
        dismissButton = { TextButton(onClick = onClose) { Text(s.commonCancel) } },
        title = { Text(s.metadataOmdbKeyTitle) }) {
        Column(Modifier.width(420.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(MetaWords.omdbKeyMessage(online.buildHasOmdbKey))
            OutlinedTextField(draft, { draft = it }, modifier = Modifier.fillMaxWidth(),
                singleLine = true, label = { Text(s.metadataOmdbKey) })
            // omdbState() is called without the draft, so typing does not change this line until
            // OK saves the key.
            Text(MetaWords.omdbKey(online.omdbState()), color = Tone.muted,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
