/*
 * NavSurface forwarding every call to grid while wide is set, else to list.
 */
package com.telronix.desktop.ui

internal class SwitchingSurface(
    private val list: NavSurface,
    private val grid: NavSurface,
) : NavSurface {
    var wide = false

    /**
     * Re-read on each call, so toggling wide redirects the very next call.
     */
    private val now get() = if (wide) grid else list

    override fun columns(): Int = now.columns()

    override fun visibleRows(): Int = now.visibleRows()

    override fun isVisible(index: Int): Boolean = now.isVisible(index)

    override suspend fun scrollTo(index: Int) = now.scrollTo(index)
}
