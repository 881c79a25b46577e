package com.telronix.desktop.player

import androidx.compose.ui.geometry.Offset

/**
 * A menu page plus the place it should be drawn.
 */
data class MenuAt(
    val page: MenuPage,
    val anchor: Anchor,
    val at: Offset = Offset.Zero,
) {
    /** True when the menu was opened as a general panel (cursor or overflow) rather than from a control. */
    val panel: Boolean
        get() = anchor == Anchor.Cursor || anchor == Anchor.Overflow

    /**
     * Where the back chevron takes a page: one step toward the root, or null when this page is the
     * root of the menu it was opened as.
     */
    fun parentPage(): MenuPage? = when (page) {
        MenuPage.Main -> null
        // A page opened from its own control is the menu's root, so Back closes the menu rather
        // than showing Main.
        MenuPage.Audio -> if (anchor == Anchor.Audio) null else MenuPage.Main
        MenuPage.Subtitles -> if (anchor == Anchor.Subtitles) null else MenuPage.Main
        MenuPage.Speed -> if (anchor == Anchor.Speed) null else MenuPage.Main
        // Sleep is reached through Options, so Back returns there whatever the anchor.
        MenuPage.Sleep -> MenuPage.Options
        MenuPage.Options -> MenuPage.Main
        MenuPage.Shape -> MenuPage.Main
        MenuPage.Bookmarks -> MenuPage.Main
        MenuPage.Chapters -> MenuPage.Main
        MenuPage.Copies -> MenuPage.Main
        MenuPage.Stereo -> MenuPage.Main
        // Only a menu opened from the subtitles control returns to Subtitles; from a panel, Back
        // skips straight to Main.
        MenuPage.SubtitleStyle -> if (anchor == Anchor.Subtitles) MenuPage.Subtitles else MenuPage.Main
    }

    /**
     * Where a menu was summoned. The page decides *what* it says; the anchor decides *where it
     * sits* and *what Back returns to*.
     */
    enum class Anchor {
        Cursor,
        Overflow,

        // Opened straight onto their own page, so Back from that page closes the menu.
        Subtitles,
        Audio,
        Speed,
    }
}
