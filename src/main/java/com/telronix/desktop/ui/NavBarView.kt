package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.Account
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.rememberReducedMotion

/** Where the pill is: the palette is `Search`, an open chat is `Chats`, and the profile destinations (Settings/Favourites/History/Downloads) have no place. */
internal fun navPlaceOf(state: ShellState): NavPlace? = when {
    // Checked first: an open palette wins over an open chat and over any destination.
    state.paletteOpen -> NavPlace.Search
    state.openChat != null -> NavPlace.Chats
    else -> when (state.destination) {
        Destination.Home -> NavPlace.Home
        Destination.Chats -> NavPlace.Chats
        // These get no pill. The `when` is exhaustive, so a new Destination will not compile here
        // until it is placed.
        Destination.Settings,
        Destination.Favourites,
        Destination.History,
        Destination.Downloads,
        -> null
    }
}

/** Whether the profile button is the one in effect -- one of the profile destinations is showing, with no palette or chat over it. */
internal fun inProfile(state: ShellState): Boolean {
    // Mirrors the overrides in [navPlaceOf], so this is true exactly when that returns null. The
    // two must change together.
    if (state.paletteOpen || state.openChat != null) return false
    return state.destination in setOf(
        Destination.Favourites,
        Destination.History,
        Destination.Downloads,
        Destination.Settings,
    )
}

@Composable
internal fun NavBar(
    state: ShellState,
    update: NavUpdate?,
    account: Account?,
    modifier: Modifier = Modifier,
    onPicturePlaced: (Float) -> Unit,
) {
    val s = LocalStrings.current
    val current = navPlaceOf(state)
    // Motion is reduced if either the system preference or the app-wide flag asks for it.
    val reduced = rememberReducedMotion() || Motion.reduced
    val inFlight = rememberDownloadsInFlight()
    val compact = state.settings.compactNav.collectAsState(null).value ?: return  // draws nothing until the setting has loaded

    // Compact cells are 48 dp square. Otherwise a cell is 36 dp wide by 48 dp high.
    val cell = if (compact) {
        NavCellSize(COMPACT_ITEM, COMPACT_ITEM)
    } else {
        NavCellSize(NAV_ITEM, NAV_ITEM_HEIGHT)
    }

    // The last cell the bar was laid out with.
    var lastCell by remember { mutableStateOf(cell) }

    /** True when the cell differs from the one last laid out. */
    val resized = lastCell != cell

    // Records the cell once the composition has been applied.
    val report = remember(cell) { { lastCell = cell } }
    // Runs after each applied composition, so `resized` stays true only until this write lands.
    // The write then recomposes the bar with `resized` false again.
    SideEffect(report)

    // A static local, so a change of cell recomposes everything inside, not only its readers.
    CompositionLocalProvider(LocalNavCell provides cell) {
        NavBarContent(modifier, cell, current, reduced, resized, s, state, account, inFlight, update, onPicturePlaced)
    }
}

@Composable
internal fun NavButton(
    icon: ImageVector,
    label: String,
    shortcut: String,
    chosen: Boolean,
    onClick: () -> Unit,
) {
    BarTooltip(label, shortcut) {
        navButtonContent(label, chosen, onClick, icon)
    }
}
