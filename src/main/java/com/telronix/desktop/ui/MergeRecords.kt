/*
 * Concatenates the lists with resumed records first, then downloaded ones, keeping duplicates.
 */
package com.telronix.desktop.ui

import com.telronix.data.ResumeRecord

private suspend fun mergeRecords(resumed: List<ResumeRecord>, downloaded: List<ResumeRecord>): List<ResumeRecord> =
    resumed + downloaded
