/*
 * Renders the desktop Home page by building a HomeViewModel bound to the shell and combining
 * chats, favourites, history, watch-later, watched items and art into rows through
 * rememberHomeRows. The model refreshes when stale on entry and then every three minutes. While
 * rows cannot be shown yet and the chat list is loading or failed, StateBox shows a splash hero
 * instead. Otherwise HomeRowsView receives the rows with the model's load, art, refresh and
 * see-all callbacks.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.data.HomeLayout
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.browse.HomeViewModel
import com.telronix.ui.browse.rememberHomeRows
import com.telronix.ui.components.BrandSize
import com.telronix.ui.components.UiState
import kotlinx.coroutines.delay

internal const val FEED_LINES_AHEAD = 3

internal const val POSTER_SHARE = 0.75f

internal const val CONTINUE_SHARE = 1.25f

internal val TOP_DRAG: Dp = 56.dp

internal val BRAND_TOP: Dp = 14.dp

private val HOME_BRAND = BrandSize(
    height = 40.dp,
    text = 28.sp,
    gap = 14.dp,
)

internal const val PEEK = 0.30f

internal const val PAGE_SHARE = 0.80f

internal val STRIP_ARROW = 44.dp

internal const val HOME_LIST_WAIT_MS = 3000L

@Composable
fun HomePage(state: ShellState, chats: ChatListViewModel) {
    // The factory is rebuilt only when state changes, and the model reaches the shell through a
    // lambda.
    val model = rememberViewModel(Unit, remember(state) { { HomeViewModel(shell = { state }, desktop = true) } })
    // Keyed on the model, so the refresh loop restarts only for a new model instance and stops
    // when Home leaves composition.
    LaunchedEffect(model) {
        model.refreshIfStale()
        // Refresh the rows every three minutes while Home stays composed.
        while (true) {
            delay(3 * 60_000)
            model.refreshInPlace(true)
        }
    }
    val chatState by chats.state.collectAsState()
    // Any state other than Content yields an empty list.
    val chatList = (chatState as? UiState.Content)?.value?.chats.orEmpty()
    val favourites by state.settings.favorites.collectAsState(emptySet())
    val history by state.settings.continueWatching.collectAsState(emptyList())
    val later by state.watched.watchLater.items.collectAsState(emptyList())
    val watched by state.watched.watched.collectAsState(emptyMap())
    val art by model.art.collectAsState()

    val persistedLayout = remember { state.settings.homeLayout }
    // Null until the persisted layout first emits, which the checks below treat differently from a
    // default layout.
    val layout by persistedLayout.collectAsState(null)

    val rows = rememberHomeRows(model, chatList, favourites, history, later, watched.values, 1, layout = layout)
    val ownChats by model.ownChats.collectAsState()
    // Favourites are set, but the list is empty and none of the own chats is a favourite.
    val starredUnknown = favourites.isNotEmpty() && chatList.isEmpty() && ownChats.none { it.id in favourites }
    val listBriefly = rememberBriefWait(chatState is UiState.Loading)
    val allOff = layout?.allOff ?: false
    // Hold the rows back while there is nothing to show yet, or while starred rows may still appear.
    val waitForChats = rows.isEmpty() && !allOff || starredUnknown && listBriefly && layout?.starredRows != false
    // Even when waiting, a Content state falls through to the rows view.
    if (waitForChats && (chatState is UiState.Loading || chatState is UiState.Error)) {
        StateBox(chatState, chats::retry, loading = { SplashHero() }) { SplashHero() }
        return
    }

    val stalled by model.stalled.collectAsState()
    val rowsSettled = model.rowsSettled

    val shownLayout = layout ?: HomeLayout()

    // Own chats stand in when the loaded list is empty.
    val feed = chatList.ifEmpty { ownChats }
    HomeRowsView(
        state,
        rows,
        feed,
        art,
        { row -> model.loadRow(row) },
        model::requestArt,
        model::refreshInPlace,
        model::requestArt,
        model::seeAll,
        rowsSettled,
        stalled,
        shownLayout,
        { state.openSettings(SettingsCategory.Home) },
    )
}
