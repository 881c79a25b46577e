/*
 * Composes the browsing screen inside a curtain: a series grid, a series page layered over it once
 * one is picked, a panel overlay and a tour overlay. Picking a series sets local state that shows
 * the page and hides the grid, which stays composed. The tour overlay launches a coroutine that
 * runs the playback tour steps in order.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import com.telronix.data.DeviceFitRules
import com.telronix.data.DeviceForm
import com.telronix.data.Series
import com.telronix.desktop.DesktopCrashReports
import com.telronix.online.OnlineMetadata
import com.telronix.platform.Background
import com.telronix.ui.onboarding.CrashReporting
import com.telronix.ui.onboarding.Setup
import com.telronix.ui.onboarding.SetupAndTour
import com.telronix.ui.onboarding.TourOnly
import com.telronix.ui.onboarding.rememberDeviceFit
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
private fun Browse(
    state: ShellState,
    player: @Composable (PlayRequest, () -> Unit) -> Unit,
) {
    // This scope is tied to the composition, so a running tour is cancelled if Browse leaves it.
    val tourScope = rememberCoroutineScope()
    // keyed by destination so a panel keeps its own state while shown
    val pages = rememberSaveableStateHolder()
    val shownPage: @Composable (Destination) -> Unit = { page -> PanelPage(state, page, player) }
    ShellCurtain(state) {
        // Null shows the grid alone; a series both opens its page and blanks the grid.
        var searchSeries by remember { mutableStateOf<Series?>(null) }
        var panelPage by remember { mutableStateOf(Destination.Settings) }
        BrowseGrid(
            state = state,
            // stays composed while a series is open, but draws nothing
            modifier = if (searchSeries != null) Modifier.drawWithContent { } else Modifier,
            onOpenSeries = { searchSeries = it },
        )
        searchSeries?.let { s ->
            SeriesPage(state = state, shown = s, watch = rememberSeriesWatch(state), onClose = { searchSeries = null })
        }
        PanelOverlay(state) {
            // The key is built from the destination name, so Settings gives "modal-Settings".
            pages.SaveableStateProvider("modal-${panelPage.name}") { shownPage(panelPage) }
        }
        TourOverlay(state) {
            TourOnly({ tourScope.launch { browseTour(state) } })
        }
    }
}

/**
 * The calls run one after another, so tourToPlayer starts only once beginTour has returned.
 */
private suspend fun browseTour(state: ShellState) {
        state.playback.beginTour()
        state.playback.tourToPlayer()
}
