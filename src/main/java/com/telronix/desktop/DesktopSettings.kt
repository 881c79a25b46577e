package com.telronix.desktop

import com.telronix.desktop.os.OsInfo

data class DesktopSettings(
    val volume: Int = 100,
    val muted: Boolean = false,
    /** Downmix multichannel audio. */
    val downmix: Boolean = false,
    /** Mouse wheel seeks instead of adjusting the volume. */
    val wheelSeeks: Boolean = false,
    /**
     * CPU software decoding instead of GPU. Defaults on for Linux; other
     * platforms keep the hardware path.
     */
    val softwareDecoding: Boolean = defaultSoftwareDecoding(),
    /** Storage directory; blank = default. */
    val storageRoot: String = "",
    /** Offline-cache size cap in bytes. Defaults to 10 GB. */
    val cacheLimitBytes: Long = DEFAULT_CACHE_LIMIT_BYTES,
    /**
     * Pending storage directory, a requested move that only takes effect on the
     * next launch. Blank = no move requested.
     */
    val storageRootPending: String = "",
    /** Use the OS window title bar instead of the in-app draggable strip. */
    val systemTitleBar: Boolean = false,
    /** App layout; defaults to [DesktopLayout.Desktop]. */
    val layout: DesktopLayout = DesktopLayout.Desktop,
    /** Open the app fullscreen on startup. */
    val startFullscreen: Boolean = false,
) {
    companion object {
        /** Default offline-cache cap — 10 GB. */
        const val DEFAULT_CACHE_LIMIT_BYTES: Long = 10L * 1024L * 1024L * 1024L

        /**
         * Default software-decoding preference for this platform. Linux defaults to
         * software; every other platform keeps hardware decoding.
         */
        fun defaultSoftwareDecoding(): Boolean = OsInfo.isLinux

        /** Smallest selectable cap (GB). */
        const val MIN_CACHE_LIMIT_GB = 2
        /** Largest selectable cap (GB). */
        const val MAX_CACHE_LIMIT_GB = 100

        /**
         * Binary gigabyte, 2^30 bytes; the 10 GB default is 10737418240 bytes.
         */
        private const val GB: Long = 1024L * 1024 * 1024

        /**
         * Step an offline-cache cap up or down to the next notch, finer at small
         * sizes and coarser as it grows. Positions, in GB:
         * 2,3,4,…,10,15,20,25,30,35,40,45,50,60,70,80,90,100; the input is first
         * clamped to [MIN_CACHE_LIMIT_GB]..[MAX_CACHE_LIMIT_GB].
         */
        fun stepCacheLimit(bytes: Long, direction: Int): Long {
            // Whole GiB, truncated and clamped: 12.9 GiB reads as 12, and 0 or 500 GiB read as 2
            // or 100.
            val gb = (bytes / GB).toInt()
                .coerceIn(MIN_CACHE_LIMIT_GB, MAX_CACHE_LIMIT_GB)
            // 9 + 8 + 5 = 22 notches. A value between notches moves to the neighbour on that side:
            // 12 goes up to 15 and down to 10.
            val stops = (2..10) + (15..50 step 5) + (60..100 step 10)
            // Any direction that is not positive steps down. Past either end the cap stays at 100
            // or 2.
            val next = if (direction > 0) stops.firstOrNull { it > gb } ?: MAX_CACHE_LIMIT_GB
            else stops.lastOrNull { it < gb } ?: MIN_CACHE_LIMIT_GB
            // GB is a Long, so 100 * GB (107374182400) does not overflow Int.
            return next * GB
        }
    }
}
