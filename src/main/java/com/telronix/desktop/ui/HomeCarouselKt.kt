package com.telronix.desktop.ui

import androidx.compose.ui.unit.dp

// Layout and timing constants used by the home carousel, such as sizes, shares, and animation delays.
internal val MIN_HEIGHT = 300.dp
internal val TOP_FADE = 48.dp

/**
 * Internal rather than private, so other files in this module can read these two shares.
 */
internal const val FEATURED_WIDTH_SHARE = 0.42f
internal const val FEATURED_HEIGHT_SHARE = 0.62f
/**
 * Int, unlike the Long millisecond constants below, so combining it with them needs an explicit
 * conversion.
 */
internal const val ADVANCE_MS = 6000
internal const val DRAG_TURN = 0.2f
internal const val TOUCH_ARROWS_MS = 4000L
internal const val SWIPE_THRESHOLD = 0.5f
internal const val SWIPE_QUIET_MS = 280L
internal val INFO_WIDTH = 560.dp

internal val ARROW_SIZE = 44.dp
internal val WORDS_WIDTH = 640.dp
internal val HERO_START_EXTRA = 10.dp
internal val PAGE_FOOT = 12.dp
internal val WORDS_GAP = 8.dp

internal val DESKTOP_LOGO_MAX_WIDTH = 420.dp
internal val DESKTOP_LOGO_MAX_HEIGHT = 130.dp
