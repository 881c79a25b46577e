/*
 * Turns each emitted page index into the key of the pick at that index, reading [latest] at emit
 * time.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telronix.data.FeaturedPick
import kotlinx.coroutines.flow.FlowCollector

internal class PageKeyCollector(
    private val latest: State<List<FeaturedPick>>,
    private val currentKey: MutableState<String?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An index outside the list leaves [currentKey] unchanged.
        latest.value.getOrNull(value)?.let { currentKey.value = it.key }
    }
}
