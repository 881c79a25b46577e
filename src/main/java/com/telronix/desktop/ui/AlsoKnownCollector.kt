/*
 * Passes each emitted list of resume records to setAlsoKnown on the search model, after mapping
 * every record through toMediaItem.
 */
package com.telronix.desktop.ui

import com.telronix.data.ResumeRecord
import com.telronix.ui.browse.GlobalSearchViewModel
import kotlinx.coroutines.flow.FlowCollector

private class AlsoKnownCollector(private val searchModel: GlobalSearchViewModel) : FlowCollector<List<ResumeRecord>> {
    override suspend fun emit(value: List<ResumeRecord>) {
        searchModel.setAlsoKnown(value.map { it.toMediaItem() })
    }
}
