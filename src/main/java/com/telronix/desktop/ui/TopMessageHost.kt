package com.telronix.desktop.ui

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.ResumeRecord
import com.telronix.data.WatchedRecord

/* Registering installs the effect and the cleanup does the reverse, so a screen's
   hook only lives while it is composed and the latest action is always the one
   that runs. */
private fun registerRefreshEffect(
    state: ShellState,
    stable: () -> Unit,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    state.registerRefresh(stable)
    // The cleanup unregisters the exact instance that was registered. Passing a different lambda
    // here would leave the old hook in place.
    return scope.onDispose { state.unregisterRefresh(stable) }
}

/** Registers [action] as a refresh hook on [state] while composed; the latest lambda
    runs without reinstalling the hook as the screen recomposes. */
@Composable
fun RegisterRefresh(state: ShellState, action: () -> Unit) {
    // Holds the most recent action without becoming an effect key. A new lambda on each
    // recomposition therefore costs no re-registration.
    val latest by rememberUpdatedState(action)
    // Remembered once, so this lambda keeps the same identity across recompositions. The effect
    // below is therefore not restarted, and it still calls the newest action through latest.
    val stable = remember { { latest() } }
    // If state changes, the old registration is disposed before the hook is registered on the new
    // state.
    DisposableEffect(state, stable) { registerRefreshEffect(state, stable, this) }
}

/** Snackbar host that shows the messages posted to [host]. */
@Composable
fun TopMessageHost(
    host: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    SnackbarHost(hostState = host, modifier = modifier) { data -> Snackbar(data) }
}

/** Bottom space that clears the nav bar: its margin and height plus a small gap. */
val NavBarClearance: Dp
    get() = NAV_MARGIN + NAV_HEIGHT + 8.dp

val barGap: Dp
    get() = NAV_GAP

/**
 * floatValue reads the primitive directly, so no boxed Float is created on each read.
 */
private fun readFrameX(frameX: MutableFloatState): Float = frameX.floatValue

private fun writeFrameX(
    frameX: MutableFloatState,
    value: Float,
) {
    frameX.floatValue = value
}

private fun readPictureX(pictureX: MutableFloatState): Float = pictureX.floatValue

private fun writePictureX(
    pictureX: MutableFloatState,
    value: Float,
) {
    pictureX.floatValue = value
}

private fun readX(x: State<Dp>): Dp = x.value

private fun readShown(shown: State<Float>): Float = shown.value

private fun readLastCell(lastCell: MutableState<NavCellSize?>): NavCellSize? = lastCell.value

private fun writeLastCell(
    lastCell: MutableState<NavCellSize?>,
    value: NavCellSize?,
) {
    lastCell.value = value
}

private fun readCellFocused(focused: State<Boolean>): Boolean = focused.value

private fun readTint(tint: State<Color>): Color = tint.value

private fun readInk(ink: State<Color>): Color = ink.value

private fun readFavourites(favourites: State<Set<Long>>): Set<Long> = favourites.value

private fun readWatching(watching: State<List<ResumeRecord>>): List<ResumeRecord> = watching.value

private fun readWatchedVideos(watchedVideos: State<Map<String, WatchedRecord>>): Map<String, WatchedRecord> =
    watchedVideos.value

private fun readPopoverFocused(focused: State<Boolean>): Boolean = focused.value

private fun readLatest(latest: State<() -> Unit>): () -> Unit = latest.value

/* Records the frame's left edge in root coordinates. */
private fun updateFrameX(
    frameX: MutableFloatState,
    coordinates: LayoutCoordinates,
) {
    // boundsInRoot is measured in pixels from the root's left edge, not in dp.
    writeFrameX(frameX, coordinates.boundsInRoot().left)
}

private fun setPictureXFirst(
    pictureX: MutableFloatState,
    value: Float,
) {
    writePictureX(pictureX, value)
}

private fun setPictureXSecond(
    pictureX: MutableFloatState,
    value: Float,
) {
    writePictureX(pictureX, value)
}

/**
 * Passing null clears the recorded cell.
 */
private fun updateLastCell(
    cell: NavCellSize?,
    lastCell: MutableState<NavCellSize?>,
) {
    writeLastCell(lastCell, cell)
}

/* Reads the shown fraction at draw time so only the layer updates as it animates. */
private fun applyShownAlpha(
    shown: State<Float>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.alpha = readShown(shown)
}
