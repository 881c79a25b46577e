package com.telronix.desktop.ui

/** Luoghi di primo livello della navigazione. */
internal enum class NavPlace {
    /**
     * Declaration order fixes the ordinals; reordering entries changes them.
     */
    Home,
    Chats,
    Search,
}
