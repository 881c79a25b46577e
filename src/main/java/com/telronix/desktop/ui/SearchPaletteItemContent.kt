/*
 * Renders one row of a search palette list as a lazy-list item body: it looks up the row by index,
 * reads the current search state and the selected index, and passes them to PaletteLine with five
 * callbacks. Each callback object is cached in the composer's remembered slots and is rebuilt only
 * when one of its inputs is reported changed, so unchanged rows keep the same callback instances
 * across recompositions. The slots are read in a fixed order (watch, select, open, optional
 * recent, search), and recomposition relies on that order to pair each slot with the same
 * callback.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.telronix.i18n.Messages
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.browse.SeriesWatch
import kotlinx.coroutines.CoroutineScope

class SearchPaletteItemContent(
    private val items: List<PaletteRow>,
    private val watch: SeriesWatch,
    private val shellState: ShellState,
    private val searchModel: GlobalSearchViewModel,
    private val uiDelegate: State<GlobalSearchState>,
    private val onOpenSeries: (com.telronix.ui.browse.MediaItem) -> kotlin.Unit,
    private val scope: CoroutineScope,
    private val toast: (kotlin.String) -> kotlin.Unit,
    private val messages: Messages,
    private val selectedDelegate: MutableIntState,
    private val allChatsDelegate: MutableState<List<Chat>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // The field masked by 6 describes the item scope and the one masked by 48 the index; zero
        // means unknown, so the composer is asked, and 4 or 2 (32 or 16) records changed or same.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masking with 147 keeps the two "same" bits, bit 128 and bit 1; the body may be skipped
        // only when the result is 146, meaning scope and index are both known unchanged.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            // Trace events are emitted only while tracing is active, and the end event below is
            // guarded the same way so they stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Throws if index lies outside items.
            val row = items[index]
            // Only the item scope and index flags are passed on to the row content.
            val itemChanged = dirty and 14 or (dirty and 112)
            composer.startReplaceGroup(-1977503846)
            // Reading the state value here makes this item recompose whenever the search state
            // changes.
            val state = uiDelegate.value

            val selected = index == selectedDelegate.intValue
            val watchChanged = composer.changedInstance(watch)
            val rememberedWatch = composer.rememberedValue()
            // The watch callback depends only on the watch instance, so it survives changes to row
            // or index.
            val onWatch = if (!watchChanged && rememberedWatch !== Composer.Companion.Empty) {
                rememberedWatch as Function1<SeriesWatch, *>
            } else {
                WatchCallback(watch).also {
                    composer.updateRememberedValue(it)
                }
            }

            // itemChanged holds no bits above 127, so the 896 mask yields 0, and 0 xor 384 = 384 >
            // 256, so the row is always compared by instance.
            var selectInvalid = (itemChanged and 896 xor 384) > 256 && composer.changedInstance(row)
                    || (itemChanged and 384) == 256
            // An index field of 16 (same) gives 16 xor 48 = 32, which is not above 32, so there is
            // no rebuild; 32 (changed) rebuilds; 0 (unknown) gives 48 and asks the composer.
            selectInvalid = selectInvalid or
                    ((itemChanged and 112 xor 48) > 32 && composer.changed(index)
                        || (itemChanged and 48) == 32)
            val rememberedSelect = composer.rememberedValue()
            val onSelect = if (!selectInvalid && rememberedSelect !== Composer.Companion.Empty) {
                rememberedSelect as Function0<*>
            } else {
                SelectCallback(row, index, selectedDelegate).also {
                    composer.updateRememberedValue(it)
                }
            }

            // The non-short-circuit or makes every check run on each pass, so each one records its
            // current input even when an earlier one already changed.
            val openInvalid = composer.changed(shellState) or composer.changedInstance(searchModel) or
                    composer.changed(uiDelegate) or composer.changed(onOpenSeries) or
                    composer.changedInstance(scope) or composer.changed(toast) or
                    composer.changedInstance(messages) or
                    ((itemChanged and 896 xor 384) > 256 && composer.changedInstance(row)
                        || (itemChanged and 384) == 256)
            val rememberedOpen = composer.rememberedValue()
            val onOpen = if (!openInvalid && rememberedOpen !== Composer.Companion.Empty) {
                rememberedOpen as Function0<*>
            } else {
                OpenCallback(
                    row, shellState, searchModel, allChatsDelegate, onOpenSeries, scope, uiDelegate,
                    toast, messages
                ).also {
                    composer.updateRememberedValue(it)
                }
            }

            val onRecent: Function0<*>?
            if (row is PaletteRow.Recent) {
                // Both branches open a group with its own key, so the extra slot used by Recent
                // rows never shifts the slot read for the search callback.
                composer.startReplaceGroup(-1977106551)
                val recentChanged = composer.changedInstance(scope) or composer.changed(shellState) or
                        composer.changed(row)
                val rememberedRecent = composer.rememberedValue()
                onRecent =
                    if (!recentChanged && rememberedRecent !== Composer.Companion.Empty) {
                        rememberedRecent as Function0<*>
                    } else {
                        RecentCallback(scope, shellState, row).also {
                            composer.updateRememberedValue(it)
                        }
                    }
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1977106552)
                composer.endReplaceGroup()
                // Rows other than Recent pass no recent callback.
                onRecent = null
            }

            val searchChanged = composer.changedInstance(searchModel)
            val rememberedSearch = composer.rememberedValue()

            val onSearch = if (!searchChanged && rememberedSearch !== Composer.Companion.Empty) {
                rememberedSearch as Function0<*>
            } else {
                SearchCallback(searchModel).also {
                    composer.updateRememberedValue(it)
                }
            }

            // The row's flag is the 896 field of itemChanged shifted down by 6, and the state's
            // flag is GlobalSearchState.$stable shifted up by 3 into the 56 field.
            PaletteLine(
                row = row,
                state = state,
                selected = selected,
                onWatch = onWatch,
                onSelect = onSelect as Function0<Unit>,
                onOpen = onOpen as Function0<Unit>,
                onRecent = onRecent as? Function0<Unit>,
                onSearch = onSearch as Function0<Unit>,
                composer = composer,
                `$changed` = 14 and (itemChanged shr 6) or (GlobalSearchState.`$stable` shl 3)
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the composer keeps the row's previous output unchanged.
            composer.skipToGroupEnd()
        }
    }
}
