package com.telronix.desktop.os

import com.telronix.platform.Logger
import java.awt.EventQueue
import java.util.Base64
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** An action button on a desktop notification. */
class NoticeButton(val label: String, val onPress: () -> Unit)

/** The subset of the freedesktop notification service that the app uses. */
@DBusInterfaceName("org.freedesktop.Notifications")
interface FreedesktopNotifications : DBusInterface {
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: List<String>,
        hints: Map<String, @JvmSuppressWildcards Variant<*>>,
        expireTimeout: Int,
    ): UInt32

    fun CloseNotification(id: UInt32)

    class ActionInvoked(path: String, val id: UInt32, val actionKey: String) : DBusSignal(path, id, actionKey)

    class NotificationClosed(path: String, val id: UInt32, val reason: UInt32) : DBusSignal(path, id, reason)
}

/**
 * Notifications on Linux through the session bus. Presses come back as signals carrying the
 * notification's id and the pressed action's key, and run on the event thread.
 */
internal class LinuxNotices private constructor(val bus: DBusConnection) : DesktopNotices {

    private val service = bus.getRemoteObject(NAME, PATH, FreedesktopNotifications::class.java)

    /** Actions of the notifications still up, by id and key; the oldest are dropped beyond [KEPT]. */
    private val actions = object : LinkedHashMap<Long, Map<String, () -> Unit>>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Map<String, () -> Unit>>?) =
            size > KEPT
    }

    init {
        bus.addSigHandler(FreedesktopNotifications.ActionInvoked::class.java) { signal ->
            val action = synchronized(actions) { actions.remove(signal.id.toLong()) }?.get(signal.actionKey)
            if (action != null) EventQueue.invokeLater(action)
        }
        bus.addSigHandler(FreedesktopNotifications.NotificationClosed::class.java) { signal ->
            synchronized(actions) { actions.remove(signal.id.toLong()) }
        }
    }

    override fun notice(title: String, body: String?, onPress: (() -> Unit)?, buttons: List<NoticeButton>) {
        val keyed = LinkedHashMap<String, () -> Unit>()
        onPress?.let { keyed[DEFAULT] = it }
        buttons.forEachIndexed { i, b -> keyed["b$i"] = b.onPress }
        // The service takes the actions as a flat list of key, label, key, label...
        val list = buildList {
            if (onPress != null) addAll(listOf(DEFAULT, ""))
            buttons.forEachIndexed { i, b -> addAll(listOf("b$i", b.label)) }
        }
        val id = show(0, title, body.orEmpty(), "", list, emptyMap()) ?: return
        if (keyed.isNotEmpty()) synchronized(actions) { actions[id] = keyed }
    }

    /** Posts or, with [replaces] not 0, updates a notification; its id, or null when it failed. */
    fun show(
        replaces: Long,
        title: String,
        body: String,
        icon: String,
        actions: List<String>,
        hints: Map<String, Variant<*>>,
    ): Long? = runCatching {
        val all = hints + ("desktop-entry" to Variant(APP_ID))
        service.Notify(APP_NAME, UInt32(replaces), icon, title, body, actions, all, -1).toLong()
    }.onFailure { Logger.w(TAG, "notification failed: ${it.message}") }.getOrNull()

    fun close(id: Long) {
        runCatching { service.CloseNotification(UInt32(id)) }
    }

    companion object {
        private const val TAG = "LinuxNotices"
        private const val NAME = "org.freedesktop.Notifications"
        private const val PATH = "/org/freedesktop/Notifications"
        private const val DEFAULT = "default"
        private const val KEPT = 64
        const val APP_ID = "telronix"
        const val APP_NAME = "TelroNix"

        /** Null without a session bus. */
        fun open(): LinuxNotices? = runCatching { LinuxNotices(DBusConnectionBuilder.forSessionBus().build()) }
            .onFailure { Logger.w(TAG, "no session bus, so no notifications: ${it.message}") }
            .getOrNull()
    }
}

/**
 * Toasts on Windows, shown through PowerShell. Presses relaunch the app with a
 * `telronix:press/<id>` URI, which [SingleInstance] hands to [ToastPresses].
 */
internal object WindowsNotices : DesktopNotices {

    override fun notice(title: String, body: String?, onPress: (() -> Unit)?, buttons: List<NoticeButton>) {
        val launch = onPress?.let { " activationType=\"protocol\" launch=\"${ToastPresses.register(it)}\"" }.orEmpty()
        val actions = buttons.joinToString("") {
            "<action content=\"${xml(it.label)}\" activationType=\"protocol\" " +
                "arguments=\"${ToastPresses.register(it.onPress)}\"/>"
        }
        val toast = "<toast$launch><visual><binding template=\"ToastGeneric\"><text>${xml(title)}</text>" +
            (body?.let { "<text>${xml(it)}</text>" }.orEmpty()) + "</binding></visual>" +
            (if (actions.isEmpty()) "" else "<actions>$actions</actions>") + "</toast>"
        val script = """
            [Windows.UI.Notifications.ToastNotificationManager, Windows.UI.Notifications, ContentType = WindowsRuntime] | Out-Null
            [Windows.Data.Xml.Dom.XmlDocument, Windows.Data.Xml.Dom.XmlDocument, ContentType = WindowsRuntime] | Out-Null
            ${'$'}x = New-Object Windows.Data.Xml.Dom.XmlDocument
            ${'$'}x.LoadXml('${toast.replace("'", "''")}')
            ${'$'}t = [Windows.UI.Notifications.ToastNotification]::new(${'$'}x)
            [Windows.UI.Notifications.ToastNotificationManager]::CreateToastNotifier('${LinuxNotices.APP_NAME}').Show(${'$'}t)
        """.trimIndent()
        // An encoded command needs no quoting of the toast's own text.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        runCatching { ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded).start() }
            .onFailure { Logger.w("WindowsNotices", "toast failed: ${it.message}") }
    }

    private fun xml(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}

/** Notifications on macOS through AppleScript, which reports no presses: they only inform. */
internal object MacNotices : DesktopNotices {

    override fun notice(title: String, body: String?, onPress: (() -> Unit)?, buttons: List<NoticeButton>) {
        val script = "display notification \"${quote(body.orEmpty())}\" with title \"${quote(title)}\""
        runCatching { ProcessBuilder("osascript", "-e", script).start() }
            .onFailure { Logger.w("MacNotices", "notification failed: ${it.message}") }
    }

    private fun quote(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
