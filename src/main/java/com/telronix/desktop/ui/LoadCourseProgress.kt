package com.telronix.desktop.ui

import androidx.compose.runtime.ProduceStateScope
import com.telronix.data.CourseProgress
import com.telronix.ui.browse.MediaListState
import com.telronix.ui.browse.SeriesWatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Computed on the Default dispatcher, off the composition thread; null when
// the list is not grouped into a course.
internal suspend fun ProduceStateScope<Computed<CourseProgress?>>.loadCourseProgress(
    grouping: Boolean,
    watch: SeriesWatch,
    content: MediaListState,
) {
    // The result is always wrapped in Computed, so even a null course is published as a new value;
    // grouping off skips the work.
    value = Computed(if (grouping) withContext(Dispatchers.Default) { readCourse(watch, content) } else null)
}
