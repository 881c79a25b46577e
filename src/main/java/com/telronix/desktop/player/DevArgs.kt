package com.telronix.desktop.player

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.telronix.desktop.os.MiniPlayerWindow
import com.telronix.desktop.ui.ShellState
import com.telronix.player.Stereo3d
import com.telronix.player.SubtitleStyle
import org.json.JSONObject

/**
 * The dev sequence's arguments, read from the system properties `telronix.dev.<name>`, each named
 * after a parameter of [runDevSequence]: offsets (`miniAfter`, `pauseAfter`, ...) and `seekTo` in
 * ms, `stereo` as `SideBySide` or `TopBottom:Vr`, `style` as the settings' JSON of a
 * [SubtitleStyle], `presses` as `ms:KEY` pairs split by commas (`1000:SPACE,2000:RIGHT`).
 * Values that don't parse are left out, as if not given.
 */
internal class DevArgs(private val get: (String) -> String? = { System.getProperty("telronix.dev.$it") }) {
    fun text(name: String) = get(name)?.takeIf { it.isNotBlank() }
    fun ms(name: String) = text(name)?.trim()?.toLongOrNull()

    val stereo: Stereo3d? = text("stereo")?.split(':')?.let { parts ->
        val layout = Stereo3d.Layout.entries.firstOrNull { it.name.equals(parts[0].trim(), true) }
        val view = Stereo3d.View.entries.firstOrNull { it.name.equals(parts.getOrNull(1)?.trim(), true) }
        layout?.let { Stereo3d(it, view ?: Stereo3d.View.Flat) }
    }
    val style: SubtitleStyle? = text("style")?.let { runCatching { SubtitleStyle.of(JSONObject(it)) }.getOrNull() }
    val presses: List<Pair<Long, String>> = text("presses")?.split(',').orEmpty().mapNotNull { p ->
        val ms = p.substringBefore(':').trim().toLongOrNull()
        val key = p.substringAfter(':', "").trim()
        if (ms == null || key.isEmpty()) null else ms to key
    }
}

/** Runs [runDevSequence] on the main window with the arguments [args] give. */
internal suspend fun runDevSequence(
    args: DevArgs,
    window: FrameWindowScope,
    state: WindowState,
    application: ApplicationScope,
    engine: PlaybackEngine,
    shell: ShellState,
) = with(args) {
    runDevSequence(
        stereo, text("sub"), ms("miniAfter"), window, MiniPlayerWindow(window.window), ms("fullscreenAfter"), state,
        text("fullscreenRounds")?.toIntOrNull() ?: 1, ms("styleAfter"), style, shell.settings, ms("keysAfter"),
        text("keys").orEmpty(), ms("seekAfter"), ms("seekTo"), presses, ms("pauseAfter"), ms("quitAfter"),
        application, mutableStateOf(engine), shell.fullscreenState,
    )
}
