package com.telronix.desktop.ui

/** Holds a computed [value]. */
internal class Computed<T>(val value: T)
