package com.telronix.desktop.player

/**
 * A center HUD chip shown for a seek, a volume change or a text message.
 * [id] distinguishes identical back-to-back values.
 */
data class Flash(val kind: Kind, val text: String, val id: Long) {
    /**
     * Equality includes id, so a repeat with a fresh id differs.
     */
    enum class Kind { SeekBack, SeekForward, Text, Volume }
}
