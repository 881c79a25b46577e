package com.telronix.desktop.player

/** Reports that no text field has focus. */
internal val TextInputOff: () -> Boolean = { false }
