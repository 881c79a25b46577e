package com.telronix.desktop.ui

// Geometria e scorrimento di una superficie navigabile.
internal interface NavSurface {
    fun columns(): Int
    fun visibleRows(): Int
    fun isVisible(index: Int): Boolean
    /**
     * This suspends, so it can only be called from a coroutine.
     */
    suspend fun scrollTo(index: Int)
}
