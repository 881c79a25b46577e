package com.telronix.desktop.cast

/** A side-loaded track the receiver references by [id]. */
class SideTrack(val id: Int, val label: String, val language: String?, val url: String)
