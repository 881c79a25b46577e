package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.ui.components.BrandLockup
import com.telronix.ui.components.BrandSize
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.components.UiState

// Small pieces the Home and series parts call: the top bar's over-art state, the link underline,
// season downloads, the audio list's play-all and the splash.

/** The 2dp bar under a focused link. */
internal fun DrawScope.drawFocusUnderline(ink: Color) =
    drawRect(ink, Offset(0f, size.height - 2.dp.toPx()), Size(size.width, 2.dp.toPx()))

internal fun TvBarFocus.setOnTop(onTop: Boolean) {
    scrolled = !onTop
}

internal fun TvBarFocus.setOverArt(on: Boolean) {
    overArt = on
}

/** Queues [items] as downloads and says so; [index] (the downloads already kept) was checked by the caller. */
@Suppress("UNUSED_PARAMETER")
internal fun downloadSelected(
    runner: OfflineDownloads.Runner, settings: SettingsStore, items: List<MediaItem>, chatTitle: String, index: Map<String, ResumeRecord>,
): String {
    items.forEach { OfflineDownloads.start(runner, it, chatTitle) }
    return LocalStrings.current.downloadsQueued(items.size)
}

/** Plays a chat's audio list from its first file, closing the sheet it was started from. */
internal fun audioListSheetPlay(onDismiss: () -> Unit, state: ShellState, chat: ChatSummary, items: List<MediaItem>) {
    onDismiss()
    state.play(items.first(), chat.title) {}
}

/** The side margin of a title page (a show, a video's details): wider than a list page's. */
fun titlePageMargin(): Dp = if (BigScreen.on) 64.dp else 40.dp

/** Home's splash while the chat list first loads: the brand in the middle. */
@Composable
internal fun SplashHero(contentPadding: PaddingValues = PaddingValues()) {
    Box(Modifier.fillMaxSize().padding(contentPadding), contentAlignment = Alignment.Center) { BrandLockup(BrandSize.Large) }
}

/**
 * A screen's three states: [loading] while [state] loads, [content] with its data, or the failure's
 * message with a retry button.
 */
@Composable
internal fun <T> StateBox(
    state: UiState<T>,
    onRetry: () -> Unit,
    loading: @Composable () -> Unit,
    content: @Composable (T) -> Unit,
) = when (state) {
    is UiState.Loading -> loading()
    is UiState.Content -> content(state.value)
    is UiState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        androidx.compose.foundation.layout.Column(horizontalAlignment = Alignment.CenterHorizontally) {
            androidx.compose.material3.Text(state.message)
            androidx.compose.material3.TextButton(onRetry) { androidx.compose.material3.Text(LocalStrings.current.commonRetry) }
        }
    }
}
