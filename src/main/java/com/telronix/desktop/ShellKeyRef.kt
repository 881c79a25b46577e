package com.telronix.desktop

import androidx.compose.ui.input.key.KeyEvent
import com.telronix.desktop.ui.ShellState

/** Forward keys to the shell. */
internal fun ShellKeyRef(shell: ShellState): (KeyEvent) -> Boolean = shell::onKey
