package com.telronix.desktop.player

import com.telronix.i18n.L

/**
 * Turns libmpv's failures into sentences the user can act on.
 */
object MpvErrors {
    // mpv's own MPV_ERROR_* values (mpv/error.h).
    const val NOMEM = -2
    const val LOADING_FAILED = -13
    const val AO_INIT_FAILED = -14
    const val VO_INIT_FAILED = -15
    const val NOTHING_TO_PLAY = -16
    const val UNKNOWN_FORMAT = -17
    const val UNSUPPORTED = -18

    /** `mpv_error` rather than `mpv_error_str` — the `_` keeps the two apart. */
    private val CODE = Regex("""mpv_error\s*=\s*(-?\d{1,4})(?!\d)""")

    /**
     * The raw mpv code in a mediamp error, or null when there is none.
     */
    fun codeIn(message: String?): Int? = message?.let { CODE.find(it)?.groupValues?.getOrNull(1)?.toIntOrNull() }

    /**
     * The line under the title: a sentence for a known mpv failure, with the code in parentheses
     * under it; otherwise the message verbatim, or a generic failure line when there is none.
     */
    fun describe(message: String?, kind: String?): String {
        val code = codeIn(message)
        val plain = code?.let(::plainFor)
        return when {
            // For example, a message holding mpv_error=-13 yields the loading-failed sentence,
            // then "(mpv_error=-13)" on its own line.
            plain != null -> "$plain\n(mpv_error=$code)"
            // An unknown code, or no code, falls back to the raw message; a null or blank one gets
            // the generic line, with "?" when kind is null.
            !message.isNullOrBlank() -> message
            else -> L.playerPlaybackFailed(kind ?: "?")
        }
    }

    fun plainFor(code: Int): String? = when (code) {
        UNSUPPORTED -> L.playerMpvUnsupported
        UNKNOWN_FORMAT -> L.playerMpvUnknownFormat
        NOTHING_TO_PLAY -> L.playerMpvNothingToPlay
        VO_INIT_FAILED -> L.playerMpvVideoFailed
        AO_INIT_FAILED -> L.playerMpvAudioFailed
        LOADING_FAILED -> L.playerMpvLoadingFailed
        NOMEM -> L.playerMpvNoMemory
        else -> null
    }
}
