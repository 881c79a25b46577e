package com.telronix.desktop.ui

/**
 * picked and shown are read-only; changes are reported through onPick.
 */
private class Pick(
    /** Whether this item is currently picked. */
    val picked: Boolean,
    /** Whether the pick control is shown. */
    val shown: Boolean,
    /** Called when this item is picked. */
    val onPick: (Boolean) -> Unit,
)
