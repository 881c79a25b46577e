package com.telronix.desktop.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab

/** Poster width steps, smallest first. */
val POSTER_STEPS: List<Dp> = listOf(160.dp, 208.dp, 264.dp, 320.dp)

/**
 * Built once when the file loads and shared by every user of the Saved section.
 */
internal val SAVED: BrowseSection = BrowseSection.of(BrowseTab.Saved)
