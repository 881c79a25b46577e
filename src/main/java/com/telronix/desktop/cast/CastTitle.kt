package com.telronix.desktop.cast

/** Title and subtitle text for a cast. */
data class CastTitle(val title: String, val subtitle: String = "")
