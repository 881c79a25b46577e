/*
 * Models the search palette's rows as a sealed hierarchy in which each row says whether it can be
 * selected and what picking it does to the shell state and search view model. Key input goes
 * through handlePaletteKey, which builds a SearchPaletteKeyHandler over the rows and the pickable
 * list. move steps the selected value within that list. onQueryChange sets the palette's text
 * field and submits the same query, keeping them in step.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.telronix.data.ChatSummary
import com.telronix.data.ResultGroup
import com.telronix.data.Series
import com.telronix.i18n.Messages
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.browse.LinkOffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One row of the search palette. Headings, notes and skeletons only show; the rest can be picked. */
internal sealed class PaletteRow {
    /**
     * Heading, Note and Skeleton override this to false, and pick does nothing for those three.
     */
    open val pickable: Boolean get() = true

    data class Heading(val text: String) : PaletteRow() {
        override val pickable get() = false
    }

    data class Recent(val query: String) : PaletteRow()
    data class Chat(val chat: ChatSummary) : PaletteRow()
    data class GoTo(val place: Place) : PaletteRow()
    data class MoreChats(val count: Int) : PaletteRow()

    data class Note(val text: String, val retry: Boolean = false) : PaletteRow() {
        override val pickable get() = false
    }

    data class Video(val group: ResultGroup) : PaletteRow()

    data class Skeleton(val index: Int) : PaletteRow() {
        override val pickable get() = false
    }

    /**
     * Action and Link are plain classes, not data classes, so two of them are equal only when they
     * are the same instance.
     */
    class Action(val text: String, val run: () -> Unit) : PaletteRow()
    class Link(val offer: LinkOffer) : PaletteRow()

    /**
     * Does what the row offers: searches a recent query again, opens a chat, a place or a found
     * video (played at once with [openAlt]), shows all chat matches, or follows a typed link.
     */
    fun pick(
        state: ShellState, search: GlobalSearchViewModel, allChats: MutableState<Boolean>, onOpenSeries: (Series) -> Unit,
        scope: CoroutineScope, ui: State<GlobalSearchState>, toast: (String) -> Unit, messages: Messages, openAlt: Boolean,
    ) {
        /**
         * Recent only reruns the query and leaves the palette open, while Chat records the search
         * with remember before closing and opening the chat.
         */
        when (this) {
            is Recent -> onQueryChange(state, search, query)
            is Chat -> { search.remember(); close(state); state.openChat(chat) }
            is GoTo -> { close(state); place.go(state) }
            is MoreChats -> allChats.value = true
            is Action -> run()
            is Video -> openVideo(search, onOpenSeries, scope, ui, state, toast, messages, group, openAlt)
            is Link -> offer.chat?.let { close(state); state.openChat(it) } ?: scope.launch {
                // If the offer yields no video, only a toast is shown and the palette stays open.
                val video = offer.video() ?: return@launch toast(messages.searchNoLongerThere)
                close(state)
                state.openPlayer(video, false)
            }
            is Heading, is Note, is Skeleton -> {}
        }
    }
}

/** Runs [name] as the palette's query, as if typed. */
internal fun onQueryChange(state: ShellState, search: GlobalSearchViewModel, name: String) {
    // The caret goes after the last character: for "news", TextRange(4).
    state.paletteQuery = TextFieldValue(name, TextRange(name.length))
    search.submit(name)
}

internal fun handlePaletteKey(
    event: KeyEvent, rows: List<PaletteRow>, search: GlobalSearchViewModel, text: TextFieldValue, pickable: List<Int>,
    selected: MutableIntState, state: ShellState, allChats: MutableState<Boolean>, onOpenSeries: (Series) -> Unit,
    scope: CoroutineScope, ui: State<GlobalSearchState>, toast: (String) -> Unit, s: Messages,
): Boolean = SearchPaletteKeyHandler(rows, search, text, pickable, selected, state, allChats, onOpenSeries, scope, ui, toast, s)(event)

/** Moves the selection [by] steps over the [pickable] rows, stopping at the ends. */
internal fun move(pickable: List<Int>, selected: MutableIntState, by: Int) {
    // An empty pickable list leaves the selection unchanged.
    if (pickable.isEmpty()) return
    // A selection outside the list starts just before the first entry when moving forward, or just
    // after the last when moving back. So by 1 lands on the first entry. With pickable [1, 3, 5],
    // selected 3 and by 1, index 1 becomes 2, giving 5. With by 5, the index is clamped to 2.
    val at = pickable.indexOf(selected.intValue).takeIf { it >= 0 } ?: if (by > 0) -1 else pickable.size
    selected.intValue = pickable[(at + by).coerceIn(0, pickable.lastIndex)]
}

