package com.telronix.desktop.cast

/**
 * Everything a receiver needs for one load.
 */
class ReceiverLoad(
    val url: String,
    val mime: String,
    val title: String,
    val subtitle: String,
    val durationMs: Long,
    val startMs: Long,
    val autoplay: Boolean,
    val hls: Boolean,
    val seekable: Boolean,
    val sideTracks: List<SideTrack> = emptyList(),
    /** Side-track ids selected at load. */
    val activeTrackIds: List<Int> = emptyList(),
)
