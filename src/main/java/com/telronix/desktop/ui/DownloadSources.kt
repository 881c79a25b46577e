package com.telronix.desktop.ui

import com.telronix.data.LocalFileAvailability
import com.telronix.data.ResumeRecord

/**
 * What the library treats as downloads: history records, cached records, legacy entries
 * keyed by id, and the cached byte counts.
 */
class DownloadSources(
    val history: List<ResumeRecord>,
    val cached: List<ResumeRecord>,
    val legacy: Map<String, LocalFileAvailability>,
    val cachedBytes: Map<String, Long>,
)
