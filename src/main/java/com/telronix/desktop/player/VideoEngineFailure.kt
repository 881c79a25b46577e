package com.telronix.desktop.player

import com.telronix.i18n.L
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Tells a video engine that the system blocked apart from one that is missing.
 */
object VideoEngineFailure {

    /** Message fragments of a load refused by system policy. */
    private val BLOCKED = Regex(
        "application control|smart app control|blocked|policy|0x800711c7",
        RegexOption.IGNORE_CASE,
    )

    /** How deep the cause chain is searched. */
    private const val MAX_CAUSES = 8

    fun isBlocked(error: Throwable?): Boolean {
        var at = error
        var crossed = 0
        // At most MAX_CAUSES throwables, the error itself included, are checked, so longer cause
        // loops still end. A null error is never blocked.
        while (at != null && crossed++ < MAX_CAUSES) {
            if (BLOCKED.containsMatchIn(at.message.orEmpty())) return true
            // Stop where a cause points at itself.
            at = at.cause?.takeIf { it !== at }
        }
        return false
    }

    /**
     * Only Windows reports a blocked engine. Elsewhere every failure reads as missing.
     */
    fun describe(
        error: Throwable?,
        windows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows"),
    ): String =
        if (windows && isBlocked(error)) L.playerEngineBlocked
        else L.playerEngineMissing
}
