package com.telronix.desktop.ui

/** Input di navigazione. */
internal enum class NavKey { Left, Right, Up, Down, RowStart, RowEnd, First, Last, PageUp, PageDown }
