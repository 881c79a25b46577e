/*
 * Renders the library section of the settings page as rows of size limits, the last-chat toggle,
 * list options, favourites, history and online metadata. Each stored setting is read as a flow
 * turned into Compose state, and each edit is launched in a coroutine scope tied to this
 * composable. Favourites shown here are the stored set after KidsLock filters it against the chats
 * ChatGate currently allows. The clear-favourites action only records a pending Confirm, and the
 * shared ConfirmDialog at the end performs the clear.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.telronix.data.AddedChats
import com.telronix.data.ChatGate
import com.telronix.data.ChatSummary
import com.telronix.data.KidsLock
import com.telronix.data.SizeFilter
import com.telronix.ui.browse.AddChatsState
import com.telronix.ui.browse.chosenChatsDetail
import com.telronix.ui.components.JumpTarget
import com.telronix.ui.components.jumpTarget
import com.telronix.ui.components.rememberActionToast
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.onboarding.SetupStep
import kotlinx.coroutines.launch

@Composable
internal fun LibraryRows(
    state: ShellState,
    chatList: List<ChatSummary>,
    jumps: Map<SetupStep, JumpTarget>,
) {
    val s = LocalStrings.current
    val settings = state.settings
    val scope = rememberCoroutineScope()
    val showToast = rememberToast()
    // Defaults: 400 MiB and 8 GiB.
    val minSize by settings.minSizeBytes.collectAsState(initial = 419430400L)
    // These initial values are only shown until the flow first emits, and the same two literals
    // are passed to SizeFilter.describe for the reset row, so the defaults must be changed in both
    // places.
    val maxSize by settings.maxSizeBytes.collectAsState(initial = 8589934592L)
    val openLast by settings.openLastChat.collectAsState(initial = false)
    val lastChatId by settings.lastChatId.collectAsState(initial = 0L)
    val rememberSearches by settings.rememberSearches.collectAsState(initial = true)
    val resumeSync by settings.resumeSync.collectAsState(initial = false)
    // Subscribed to, but the value is not used here.
    settings.newVideoAlerts.collectAsState(initial = false)
    val history by settings.continueWatching.collectAsState(initial = emptyList())
    val storedFavorites by settings.favorites.collectAsState(initial = emptySet())
    val authorizedFavoriteChats by ChatGate.browsing.collectAsState()
    // The visible favourites are recomputed when either the stored set or the allowed chats
    // change, so the count shown can be lower than the stored count, while clearing empties the
    // whole stored set.
    val favorites = remember(storedFavorites, authorizedFavoriteChats) {
        KidsLock.favourites(storedFavorites, authorizedFavoriteChats)
    }
    val watched by state.watched.history.collectAsState(initial = emptyList())
    val confirm = remember { mutableStateOf<Confirm?>(null) }
    val undo = rememberActionToast()

    Action(
        title = s.settingsSmallest,
        detail = SizeFilter.label(minSize),
        icon = TmIcons.filterHorizontal,
    ) { promptSmallest(scope, settings, minSize, maxSize) }
    Action(
        title = s.settingsLargest,
        detail = SizeFilter.label(maxSize),
        icon = TmIcons.filterHorizontal,
    ) { promptLargest(scope, settings, maxSize, minSize) }
    // The reset row appears only while at least one limit differs from the defaults.
    if (!SizeFilter.isDefault(minSize, maxSize)) {
        val defaultLabel = SizeFilter.describe(419430400L, 8589934592L)
        Action(
            s.settingsSizeLimitsReset,
            s.settingsSizeLimitsResetDetail(defaultLabel),
            TmIcons.refresh,
            value = s.commonReset,
            end = RowEnd.None,
        ) { scope.launch { resetSizeLimits(settings) } }
    }

    // Resolves to null when the stored id matches no chat in the current list, for example when
    // lastChatId is 0 or the chat has left chatList.
    val lastTitle = remember(chatList, lastChatId) { chatList.firstOrNull { it.id == lastChatId }?.title }
    Toggle(
        s.settingsOpenLastChat,
        when {
            lastTitle != null -> s.settingsOpenLastChatNamed(lastTitle)
            lastChatId != 0L -> s.settingsOpenLastChatUnnamed
            else -> s.settingsOpenLastChatOff
        },
        openLast,
        icon = TmIcons.history,
    ) { value -> scope.launch { settings.setOpenLastChat(value) } }
    // The forget row needs both the toggle on and a remembered id, so it disappears once
    // forgetLastChat stores an id of 0.
    if (openLast && lastChatId != 0L) {
        Action(
            s.settingsForgetLastChat,
            s.settingsForgetLastChatDetail,
            TmIcons.close,
            end = RowEnd.None,
        ) { scope.launch { forgetLastChat(settings, showToast, s) } }
    }

    Group(s.settingsLists)
    Toggle(
        s.settingsRememberSearches,
        if (rememberSearches) s.settingsRememberSearchesOn else s.settingsRememberSearchesOff,
        rememberSearches,
        icon = TmIcons.search,
    ) { value -> scope.launch { settings.setRememberSearches(value) } }
    Toggle(
        s.settingsResumeSync,
        if (resumeSync) s.settingsResumeSyncOn else s.settingsResumeSyncOff,
        resumeSync,
        icon = TmIcons.history,
    ) { value -> scope.launch { setResumeSync(settings, value) } }
    val chosenChats by
        AddedChats.choice.collectAsState()
    // The chooser opened from this row hands the focus back to it as it closes.
    val chosenRow = remember { FocusRequester() }
    var choosing by remember { mutableStateOf(false) }
    LaunchedEffect(AddChatsState.open) {
        if (AddChatsState.open || !choosing) return@LaunchedEffect
        choosing = false
        withFrameNanos { }
        runCatching { chosenRow.requestFocus() }
    }
    Action(
        s.pickerRowTitle,
        chosenChatsDetail(chosenChats, s),
        TmIcons.chatsMany,
        Modifier.focusRequester(chosenRow),
        onClick = { choosing = true; AddChatsState.setOpen(true) },
    )
    // The row appears and counts from the filtered set, so it stays hidden when every stored
    // favourite is filtered out.
    if (favorites.isNotEmpty()) {
        Action(
            s.settingsClearFavourites,
            s.settingsClearFavouritesDetail(favorites.size),
            TmIcons.close,
            end = RowEnd.None,
        ) {
            // Clicking only stores the pending request, and nothing is saved until the dialog
            // below is confirmed.
            confirm.value = Confirm(
                s.settingsClearFavourites,
                s.settingsClearFavouritesMessage,
                s.settingsClearFavouritesDetail(favorites.size),
            ) {
                scope.launch {
                    settings.saveFavorites(emptySet())
                    showToast(s.toastFavouritesCleared)
                }
            }
        }
    }
    // Shown when either continue-watching entries or watched history exist, and one edit covers
    // both stores.
    if (history.isNotEmpty() || watched.isNotEmpty()) {
        // Runs the edit with an undo toast.
        Action(
            s.browseClearHistory,
            s.browseClearHistoryDetail,
            TmIcons.close,
            end = RowEnd.None,
        ) {
            runHistoryEdit(
                scope, state, undo, showToast,
                said = { count -> s.toastHistoryCleared(count) },
                undoLabel = s.browseUndo,
                work = { watchedStore, settingsStore -> undoHistoryEdit(watchedStore, settingsStore) },
            )
        }
    }
    // getValue throws if jumps has no Posters entry, so callers must always supply that key.
    OnlineMetadataGroup(Modifier.jumpTarget(jumps.getValue(SetupStep.Posters)))
    // The dialog is shown while a request is pending, and both buttons set confirm back to null,
    // which removes the dialog on the next recomposition.
    confirm.value?.let { pending ->
        ConfirmDialog(
            title = pending.title,
            message = pending.message,
            confirmLabel = s.commonClear,
            onConfirm = {
                pending.onConfirm()
                confirm.value = null
            },
            onDismiss = { confirm.value = null },
            detail = pending.detail,
        )
    }
}
