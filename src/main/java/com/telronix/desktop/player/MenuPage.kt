package com.telronix.desktop.player

/**
 * What the player menu is showing.
 */
enum class MenuPage {
    /**
     * Main is the one page with no parent under every anchor.
     */
    Main,
    Audio,
    Subtitles,
    Speed,
    Shape,
    Sleep,
    Options,
    SubtitleStyle,
    Bookmarks,
    Chapters,
    Copies,
    Stereo,
}
