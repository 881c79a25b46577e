package com.telronix.desktop

import com.telronix.data.writeAtomically
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import org.json.JSONObject
import java.io.File

/**
 * The desktop-only preferences ([DesktopSettings]: volume, decoding, window and storage choices),
 * kept in [file] beside the shared settings. Changes are written at once, so they may come from
 * click handlers without a coroutine.
 */
class DesktopPrefs(private val file: File) {
    // The file as read, for the keys an older version wrote and [migrateUpdatePrefs] takes over.
    private val raw: JSONObject = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }
    private val current = MutableStateFlow(read(raw))

    val state: StateFlow<DesktopSettings> = current.asStateFlow()
    val now: DesktopSettings get() = current.value

    fun update(change: (DesktopSettings) -> DesktopSettings) {
        val next = current.updateAndGet(change)
        save(next)
    }

    fun setWheelSeeks(on: Boolean) = update { it.copy(wheelSeeks = on) }

    /** The update preferences versions before 1.28 kept here. */
    data class LegacyUpdatePrefs(val notify: Boolean?, val lastCheck: Long, val dismissed: String)

    /**
     * Hands the legacy update preferences to [move] once, then drops them from the file. Nothing
     * happens when the file holds none; a failing [move] leaves them for the next launch.
     */
    suspend fun migrateUpdatePrefs(move: suspend (LegacyUpdatePrefs) -> Unit) {
        val keys = listOf(LEGACY_NOTIFY, LEGACY_LAST_CHECK, LEGACY_DISMISSED)
        if (synchronized(raw) { keys.none(raw::has) }) return
        val legacy = synchronized(raw) {
            LegacyUpdatePrefs(
                if (raw.has(LEGACY_NOTIFY)) raw.optBoolean(LEGACY_NOTIFY) else null,
                raw.optLong(LEGACY_LAST_CHECK), raw.optString(LEGACY_DISMISSED),
            )
        }
        move(legacy)
        synchronized(raw) { keys.forEach(raw::remove) }
        save(current.value)
    }

    private fun save(s: DesktopSettings) {
        val text = synchronized(raw) {
            raw.put("volume", s.volume).put("muted", s.muted).put("downmix", s.downmix).put("wheelSeeks", s.wheelSeeks)
                .put("softwareDecoding", s.softwareDecoding).put("storageRoot", s.storageRoot)
                .put("cacheLimitBytes", s.cacheLimitBytes).put("storageRootPending", s.storageRootPending)
                .put("systemTitleBar", s.systemTitleBar).put("layout", s.layout.name).put("startFullscreen", s.startFullscreen)
            raw.toString(1)
        }
        writeAtomically(file, text)
    }

    private companion object {
        const val LEGACY_NOTIFY = "updateNotify"
        const val LEGACY_LAST_CHECK = "updateLastCheck"
        const val LEGACY_DISMISSED = "updateDismissed"

        fun read(o: JSONObject): DesktopSettings {
            val d = DesktopSettings()
            return DesktopSettings(
                volume = o.optInt("volume", d.volume),
                muted = o.optBoolean("muted", d.muted),
                downmix = o.optBoolean("downmix", d.downmix),
                wheelSeeks = o.optBoolean("wheelSeeks", d.wheelSeeks),
                softwareDecoding = o.optBoolean("softwareDecoding", d.softwareDecoding),
                storageRoot = o.optString("storageRoot", d.storageRoot),
                cacheLimitBytes = o.optLong("cacheLimitBytes", d.cacheLimitBytes),
                storageRootPending = o.optString("storageRootPending", d.storageRootPending),
                systemTitleBar = o.optBoolean("systemTitleBar", d.systemTitleBar),
                layout = runCatching { DesktopLayout.valueOf(o.getString("layout")) }.getOrDefault(d.layout),
                startFullscreen = o.optBoolean("startFullscreen", d.startFullscreen),
            )
        }
    }
}
