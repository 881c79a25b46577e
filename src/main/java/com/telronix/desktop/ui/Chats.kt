/*
 * Renders the chats page, either the main chat sections or a favourites-only view, with a header
 * and search field, a row of sort, filter and folder chips, and the chat feed as a list or a grid.
 * Scroll state and keyboard navigation share one switching surface built from the list and grid
 * states, and that surface's track callback is passed to whichever view is showing. Chip clicks
 * and the sort toggle write into ShellState, which decides the section, filter and view read back
 * on recomposition. CompactChoiceChips lays out any list of Choice values as small pill buttons.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.data.Td
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.browse.ChatPageChip
import com.telronix.ui.browse.chatPageChips
import com.telronix.ui.browse.isSelected
import com.telronix.ui.i18n.LocalStrings

/** Horizontal inset of a chat row or card. */
private val ChatRowInset = 12.dp

/** Minimum width of a chat card. */
private val ChatCardMin = 340.dp

/** Gap between chat cards. */
private val ChatCardGap = 12.dp

/**
 * The query is saved per favouritesOnly key, so moving between favourites and the chat sections
 * starts again with an empty search.
 */
@Composable
fun ChatsPage(state: ShellState, model: ChatListViewModel, favouritesOnly: Boolean) {
  val s = LocalStrings.current
  val ui by model.state.collectAsState()
  val favourites by state.settings.favorites.collectAsState(initial = emptySet())
  val folders by Td.folders.collectAsState()
  var query by rememberSaveable(favouritesOnly) { mutableStateOf("") }
  val toast = com.telronix.ui.components.rememberToast()
  // Registers the shared action toast; this page doesn't use its handle.
  com.telronix.ui.components.rememberActionToast()
  // The active scroll/selection surface (list or grid), built from the list and grid states.
  val scope = rememberCoroutineScope()
  // Chat sections reuse the list and grid states held on ShellState, so their scroll position
  // outlives this page; the favourites view remembers its own fresh states instead.
  val listState =
    if (favouritesOnly) rememberLazyListState() else state.chatListState
  val gridState =
    if (favouritesOnly) rememberLazyGridState() else state.chatGridState
  // The surface is rebuilt only when either state object changes, so keyboard navigation keeps its
  // surface across ordinary recompositions.
  val surface = remember(listState, gridState) {
    val listSurface = ListSurface(listState)
    val gridSurface = GridSurface(gridState, { 0 }, { Int.MAX_VALUE })
    SwitchingSurface(listSurface, gridSurface)
  }
  val nav = rememberKeyboardNav(surface)

  // The chat to refocus on return, taken from [ShellState.takeChatToRefocus] once per page instance.
  val refocus by remember { mutableStateOf(state.takeChatToRefocus()) }
  // The main-list focused position, used to build the chips.
  val mainListPosition by Td.mainListPosition.collectAsState()
  // The folder and filter chips shown after the sort chip.
  val chips = remember(folders, mainListPosition) { chatPageChips(folders, mainListPosition) }
  // Favourites always uses the fixed Favorites section, whatever section ShellState currently
  // holds.
  val section = if (favouritesOnly) BrowseSection.of(BrowseTab.Favorites) else state.chatSection

  Column(Modifier.fillMaxSize()) {
    RegisterRefresh(state) {
      // The model returns how many seconds the caller must wait; zero means the refresh went
      // ahead, so the toast appears only for a positive wait, for example 5 seconds.
      val waitedSeconds = model.refreshUnlessRateLimited()
      if (waitedSeconds > 0) toast(s.chatsRefreshWait(waitedSeconds))
    }

    // Favourites uses its own navigation title rather than the section heading.
    PageHeader(
      title = if (favouritesOnly) s.navFavourites else section.heading,
      onSearch = {
        PageSearchField(
          state = state,
          query = query,
          onQueryChange = { query = it },
          strings = s,
          nav = nav,
        )
      },
    )

    // Sort (chat sections only) followed by the filter and folder chips.
    if (!favouritesOnly) {
      val choices = buildList {
        // The sort chip appears only in chat sections, is never shown as selected, and each click
        // flips ShellState's sort to its toggled value.
        if (section.isChats) {
          val sort = state.chatSort
          add(
            Choice(
              id = "sort",
              label = sort.label,
              icon = sort.icon,
              selected = false,
              description = s.browseSortBy(sort.label),
            ) { state.chatSort = sort.toggled },
          )
        }
        // Choice ids become LazyRow keys, so a filter name or encoded folder must not repeat
        // another id or the literal sort id.
        chips.forEach { chip ->
          val selected = chip.isSelected(section, state.chatFilter)
          add(
            when (chip) {
              is ChatPageChip.Filter -> Choice(
                id = chip.filter.name,
                label = chip.label,
                icon = chip.icon,
                selected = selected,
              ) {
                // The filter is stored before switching to the Chats section, so that section
                // opens with the chosen filter.
                state.chatFilter = chip.filter
                state.showChats(BrowseSection.of(BrowseTab.Chats))
              }
              is ChatPageChip.Folder -> Choice(
                id = BrowseSection.encode(chip.folder),
                label = chip.label,
                icon = chip.icon,
                selected = selected,
              ) { state.showChats(chip.folder) }
            },
          )
        }
      }
      ChoiceChips(choices)
    }

    // StateBox shows the spinner while loading and routes errors to retry or the model's auth
    // action, calling the content block only with loaded data.
    StateBox(
      state = ui,
      onRetry = model::retry,
      err = model::authErrorAction,
      loading = { LoadingSpinner() },
    ) { data ->
      val empty = data.feed.isEmpty()
      // Here empty reflects only the unfiltered feed; the search query is handed to the view
      // separately.
      if (state.chatView == BrowseView.List) {
        ChatList(
          state = state,
          listState = listState,
          model = model,
          data = data,
          favourites = favourites,
          query = query,
          isChats = section.isChats,
          empty = empty,
          emptySubtitle =
            s.emptyChatListSubtitle(if (section.isChats) s.navChats else section.heading),
          onFocus = nav::track,
          refocusRow = refocus,
        )
      } else {
        // The grid gets the same focus tracking and refocus target as the list, so switching views
        // keeps keyboard navigation working.
        ChatGridSurface(
          state = state,
          gridState = gridState,
          model = model,
          data = data,
          favourites = favourites,
          query = query,
          empty = empty,
          emptySubtitle =
            s.emptyChatListSubtitle(if (section.isChats) s.navChats else section.heading),
          onFocus = nav::track,
          refocusRow = refocus,
        )
      }
    }
  }
}

/**
 * Unlike CompactChoiceChips, this wrapper defaults to no start inset, so the chips line up with
 * the page edge.
 */
@Composable
private fun ChoiceChips(choices: List<Choice>, startInset: Dp = 0.dp) {
  CompactChoiceChips(choices = choices, startInset = startInset)
}

/**
 * A compact row of choice chips, one pill per choice, using the smaller chip metrics so many fit.
 */
@Composable
fun CompactChoiceChips(
  choices: List<Choice>,
  startInset: Dp = 8.dp,
  modifier: Modifier = Modifier,
) {
  // Top padding separates the chips from the header, while bottom padding is zero so the feed sits
  // directly below.
  LazyRow(
    contentPadding = PaddingValues(start = startInset, end = 8.dp, top = 6.dp, bottom = 0.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    modifier = modifier.fillMaxWidth(),
  ) {
    // Keying by id lets Compose keep each chip's state when choices are added or reordered.
    items(choices, key = { it.id }) { choice ->
      // Inverse-tone chips use the on-image tone; the rest use the theme tone.
      val tone =
        if (choice.inverseTone) SwitchTone.OnImage else SwitchTone.Theme
      // The description falls back to the visible label, so every chip has an accessible name even
      // without an explicit one.
      SurfaceBox(
        role = Role.Button,
        onClick = choice.onClick,
        shape = RoundedCornerShape(8.dp),
        tone = tone,
        size = ButtonSize.TvChip,
        description = choice.description ?: choice.label,
        elevation = false,
        selected = choice.selected,
      ) {
        Label(
          text = choice.label,
          style = FocusTokens.strings.card.copy(fontSize = 12.sp),
          maxLines = 1,
        ) {
          // The optional icon is drawn at 12 dp to match the 12 sp label, in the same tone as its
          // chip.
          choice.icon?.let { Tile(it, size = 12.dp, tone = tone) }
        }
      }
    }
  }
}
