package com.telronix.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sponsor reminders: an occasional native nudge and an in-app ask. Cosmetic and on the honour
 * system; nothing is checked or unlocked. The reminders stop for good once the person says they
 * support the app, asks never to be asked, or the nudges have run their course.
 */
object SupportReminder {
    /** Whether this build shows any support row, notice or ask at all. */
    const val enabled: Boolean = true

    /** No nudge in the first week after the app is first run. */
    internal const val FIRST_AFTER_MS = 7L * 24 * 3600_000
    /** At least this long between two nudges. */
    internal const val GAP_MS = 21L * 24 * 3600_000
    /** After this many nudges they stop. */
    internal const val MAX_NUDGES = 4

    /** What the store remembers about the reminders. */
    data class Counters(
        val supporter: Boolean = false,
        val never: Boolean = false,
        val starred: Boolean = false,
        val nudges: Int = 0,
        val firstSeenAt: Long = 0,
        val lastNudgeAt: Long = 0,
        val completed: Set<String> = emptySet(),
    ) {
        /** Nothing more will be asked. */
        val finished: Boolean get() = supporter || never || nudges >= MAX_NUDGES

        internal fun json(): JSONObject = JSONObject().put("supporter", supporter).put("never", never)
            .put("starred", starred).put("nudges", nudges).put("first", firstSeenAt).put("last", lastNudgeAt)
            .put("completed", JSONArray(completed.toList()))

        internal companion object {
            fun of(o: JSONObject) = Counters(
                o.optBoolean("supporter"), o.optBoolean("never"), o.optBoolean("starred"), o.optInt("nudges"),
                o.optLong("first"), o.optLong("last"),
                o.optJSONArray("completed")?.map { it as String }?.toSet().orEmpty(),
            )
        }
    }

    /** One in-app ask that ran to its end ([key] names it) at [at]. */
    data class Finished(val key: String, val at: Long)

    /** Which nudge is due: the coffee ask, or the lighter "star on GitHub" one. */
    enum class NudgeRung { Coffee, Star }

    private val open = MutableStateFlow(false)
    private val finishedEvents = MutableSharedFlow<Finished>(extraBufferCapacity = 4)

    /** True while the in-app ask should show. */
    val openRequested: StateFlow<Boolean> = open.asStateFlow()

    /** Asks that ended; the shell records them through [SettingsStore.noteSupportCompleted]. */
    val finished: SharedFlow<Finished> = finishedEvents.asSharedFlow()

    /** Opens the in-app ask (a click on the native nudge). */
    fun requestOpen() {
        open.value = true
    }

    /** Closes the in-app ask; [key] marks it as run to its end. */
    fun close(key: String?, at: Long = System.currentTimeMillis()) {
        open.value = false
        if (key != null) finishedEvents.tryEmit(Finished(key, at))
    }

    /** The star button is offered until the person has starred. */
    fun offersStar(c: Counters, rung: NudgeRung): Boolean = !c.starred && (rung == NudgeRung.Star || c.nudges >= 2)

    /**
     * The nudge due at [now], recorded as shown; null when none is due: the notice is off, the
     * reminders are finished, the app is less than a week old or the last nudge was recent.
     * Every second nudge is the star one while the person hasn't starred.
     */
    suspend fun claimNudgeRung(settings: SettingsStore, now: Long): NudgeRung? {
        if (!enabled || !settings.noticeOnNow(Notice.Support)) return null
        var rung: NudgeRung? = null
        settings.updateSupport { c ->
            val first = if (c.firstSeenAt == 0L) now else c.firstSeenAt
            val due = !c.finished && now - first >= FIRST_AFTER_MS && now - c.lastNudgeAt >= GAP_MS
            if (!due) return@updateSupport c.copy(firstSeenAt = first)
            rung = if (c.nudges % 2 == 1 && !c.starred) NudgeRung.Star else NudgeRung.Coffee
            c.copy(firstSeenAt = first, nudges = c.nudges + 1, lastNudgeAt = now)
        }
        return rung
    }
}
