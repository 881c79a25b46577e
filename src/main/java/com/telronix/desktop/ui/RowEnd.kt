package com.telronix.desktop.ui

/** What a row's trailing edge carries. */
enum class RowEnd { None, Chevron, External }
