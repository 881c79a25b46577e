package com.telronix.desktop.os

import com.telronix.platform.Logger
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme

/**
 * Tracks the desktop's light/dark preference. On Linux it asks the XDG desktop portal and falls back
 * to GSettings; elsewhere it uses Skiko's system theme.
 */
object SystemAppearance {

    /**
     * The flow starts at dark so collectors see a value before the first reading.
     */
    private val state = MutableStateFlow(true)
    private var started = false

    /** Whether the desktop prefers a dark appearance; the first access starts the poller. */
    val dark: StateFlow<Boolean>
        get() {
            start()
            return state.asStateFlow()
        }

    @Synchronized
    private fun start() {
        // Synchronized together with this flag, so only one poller thread is ever started.
        if (started) return
        started = true
        // Dark until a reading says otherwise.
        state.value = read() ?: true

        val poller = Thread({
            while (true) {
                // An interrupt during the sleep ends the poller for good.
                runCatching { TimeUnit.MILLISECONDS.sleep(POLL_MS) }.onFailure { return@Thread }
                // A failed or undecided reading keeps the last value rather than flipping it.
                val now = runCatching { read() }.getOrNull() ?: continue
                if (now != state.value) {
                    Logger.i(TAG, "system appearance is now ${if (now) "dark" else "light"}")
                    state.value = now
                }
            }
        }, "system-appearance")
        // Daemon, so the endless loop never keeps the JVM alive.
        poller.isDaemon = true
        poller.start()
    }

    /** null when the preference could not be told. */
    private fun read(): Boolean? = when {
        OsInfo.isLinux() -> linux()
        else -> when (currentSystemTheme) {
            SystemTheme.DARK -> true
            SystemTheme.LIGHT -> false
            else -> null
        }
    }

    private fun linux(): Boolean? {
        if (!portalMissing) {
            // A null here, such as a portal value of 0, falls through to GSettings on this same
            // read.
            portal()?.let { return it }
        }
        // gsettings starts a process, so its answer is reused for a few seconds.
        val now = System.nanoTime()
        // Strictly more than 6 s must pass, so with 2 s polls most reads reuse the cached answer.
        if (lastGsettingsNanos == 0L || now - lastGsettingsNanos > GSETTINGS_EVERY_NANOS) {
            lastGsettingsNanos = now
            lastGsettings = gsettings()
        }
        return lastGsettings
    }

    private var busFailed = false

    private var bus: DBusConnection? = null
    private var portalMissing = false
    private var lastGsettingsNanos = 0L
    private var lastGsettings: Boolean? = null

    private const val POLL_MS = 2_000L
    private const val GSETTINGS_EVERY_NANOS = 6_000_000_000L

    private fun portal(): Boolean? {
        if (bus == null && !busFailed) {
            // A private connection, not the shared one.
            bus = runCatching { DBusConnectionBuilder.forSessionBus().withShared(false).build() }
                .onFailure { busFailed = true }.getOrNull()
        }
        // Once the session bus cannot be built, portalMissing stays set and the portal is never
        // asked again.
        val address = bus ?: run { portalMissing = true; return null }
        val settings = runCatching {
            address.getRemoteObject(
                "org.freedesktop.portal.Desktop",
                "/org/freedesktop/portal/desktop",
                PortalSettings::class.java,
            )
        }.getOrNull() ?: return null
        val variant = runCatching {
            settings.Read("org.freedesktop.appearance", "color-scheme")
        }.onFailure {
            // After a failed Read, every later reading comes from GSettings.
            portalMissing = true
        }.getOrNull() ?: return null
        return portalScheme(unwrap(variant))
    }

    private fun unwrap(value: Any?): Any? {
        var v = value
        // Strips any depth of Variant nesting so the bare number reaches portalScheme.
        while (v is Variant<*>) v = v.value
        return v
    }

    /** org.freedesktop.appearance color-scheme: 1 = prefer dark, 2 = prefer light. */
    internal fun portalScheme(value: Any?): Boolean? = when ((value as? Number)?.toInt()) {
        1 -> true
        2 -> false
        else -> null
    }

    private fun gsettings(): Boolean? =
        gsettingsScheme(gsettingsGet("color-scheme"), gsettingsGet("gtk-theme"))

    /**
     * The color-scheme key wins; the GTK theme name only decides when that key prefers neither
     * dark nor light.
     */
    internal fun gsettingsScheme(colorScheme: String?, gtkTheme: String?): Boolean? {
        // gsettings prints quoted values, e.g. "'prefer-dark'\n" becomes prefer-dark.
        val modern = colorScheme?.trim()?.trim('\'')
        if (modern == "prefer-dark") return true
        if (modern == "prefer-light") return false
        // Example: "'Adwaita-dark'" gives adwaita-dark, so dark; a missing theme or an empty name
        // gives null.
        val name = gtkTheme?.trim()?.trim('\'')?.lowercase(Locale.ROOT) ?: return null
        return if (name.isEmpty()) null else name.endsWith("dark") || name.endsWith("-dark")
    }

    private fun gsettingsGet(key: String): String? = runCatching {
        val process = ProcessBuilder("gsettings", "get", "org.gnome.desktop.interface", key)
            .redirectErrorStream(true)
            .start()
        // A gsettings that hangs is killed after 2 s and counts as no answer.
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return@runCatching null
        }
        // A nonzero exit, such as an unknown key, gives null and not the error text.
        if (process.exitValue() != 0) return@runCatching null
        process.inputStream.bufferedReader().readText()
    }.getOrNull()

    /** The subset of org.freedesktop.portal.Settings this tracker needs. */
    @DBusInterfaceName("org.freedesktop.portal.Settings")
    interface PortalSettings : DBusInterface {
        fun Read(namespace: String, key: String): Variant<*>
    }

    private const val TAG = "SystemAppearance"
}
