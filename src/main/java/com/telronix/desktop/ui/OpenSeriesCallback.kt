package com.telronix.desktop.ui

import com.telronix.data.Series

// Opens the given series through the grid's callback.
private class OpenSeriesCallback(
    private val show: Series,
    private val onOpenSeries: (Series) -> Unit,
) : () -> Unit {
    /**
     * The series is fixed at construction, and each call only forwards it.
     */
    override fun invoke() = onOpenSeries(show)
}
