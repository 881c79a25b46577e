package com.telronix.desktop.ui

import com.telronix.data.CourseProgress
import com.telronix.ui.browse.MediaListState
import com.telronix.ui.browse.SeriesWatch

/** Compute course progress over the loaded items. */
suspend fun readCourse(watch: SeriesWatch, content: MediaListState): CourseProgress =
    watch.course(content.items)
