package com.telronix.desktop.os

import com.telronix.i18n.L
import com.telronix.platform.Logger
import com.telronix.platform.TransferNotifier
import java.awt.Window
import java.io.File
import org.freedesktop.dbus.types.Variant

/**
 * The desktop side of notifications: the system's notices, the window raise that pressing one
 * leads to, and the [TransferNotifier] that shows downloads and moves outside the window (a
 * progress notification and the launcher's progress bar on Linux, a notice when done).
 */
object DesktopTransferNotifier {

    private const val TAG = "TransferNotifier"

    @Volatile private var raiseWindow: () -> Unit = {}

    /** The system's notices, or null where none can be shown. */
    val notices: DesktopNotices? by lazy {
        when {
            OsInfo.isLinux() -> linux
            OsInfo.isWindows() -> WindowsNotices
            OsInfo.isMac() -> MacNotices
            else -> null
        }
    }

    private val linux: LinuxNotices? by lazy { if (OsInfo.isLinux()) LinuxNotices.open() else null }

    fun setRaise(raise: () -> Unit) {
        raiseWindow = raise
    }

    /** Brings the main window to the front. */
    fun raise() = raiseWindow()

    /**
     * Transfers of the app's [window]; pressing a finished download opens the app's
     * Downloads ([openDownloads]), a finished move its folder.
     */
    fun create(window: () -> Window?, openDownloads: () -> Unit): TransferNotifier =
        Transfers(window, openDownloads)

    /**
     * One transfer under way: its bytes, its notification's id (0 before the first) and when that
     * was last updated.
     */
    private class Transfer(var done: Long, var total: Long?, var notice: Long, var shownAt: Long)

    /** The [TransferNotifier] handed to downloads and moves. */
    private class Transfers(
        private val window: () -> Window?,
        private val openDownloads: () -> Unit,
    ) : TransferNotifier {

        private val active = LinkedHashMap<Long, Transfer>()
        private val titles = HashMap<Long, Pair<String, String>>()

        override fun begin(requestId: Long, kind: TransferNotifier.Kind, title: String) {
            val icon = if (kind == TransferNotifier.Kind.Download) "folder-download" else "folder"
            synchronized(active) {
                active[requestId] = Transfer(0, null, 0, 0)
                titles[requestId] = title to icon
            }
            post(requestId, force = true)
        }

        override fun progress(requestId: Long, bytesDone: Long, bytesTotal: Long?, bytesPerSecond: Long?) {
            synchronized(active) {
                val t = active[requestId] ?: return
                t.done = bytesDone
                t.total = bytesTotal
            }
            post(requestId, force = false, rate = bytesPerSecond)
        }

        override fun complete(requestId: Long, title: String, body: String, open: TransferNotifier.OpenTarget?) {
            val t = end(requestId)
            t?.notice?.takeIf { it != 0L }?.let { id -> linux?.close(id) }
            // A viewer looking at the window already has the in-app toast.
            if (window()?.isFocused == true) return
            val press: () -> Unit = when (open) {
                is TransferNotifier.OpenTarget.Folder -> { { OpenExternal.open(File(open.path)) } }
                null -> openDownloads
            }
            notices?.notice(title, body, press)
        }

        override fun cancel(requestId: Long) {
            end(requestId)?.notice?.takeIf { it != 0L }?.let { id -> linux?.close(id) }
        }

        private fun end(requestId: Long): Transfer? {
            val t = synchronized(active) {
                titles.remove(requestId)
                active.remove(requestId)
            }
            launcher()
            return t
        }

        /**
         * Updates the transfer's notification and the launcher, at most once a second: a file
         * copy reports every chunk.
         */
        private fun post(requestId: Long, force: Boolean, rate: Long? = null) {
            val bus = linux ?: return
            val now = System.currentTimeMillis()
            val (t, title, icon) = synchronized(active) {
                val t = active[requestId] ?: return
                if (!force && now - t.shownAt < EVERY_MS) return
                t.shownAt = now
                val (title, icon) = titles[requestId] ?: return
                Triple(t, title, icon)
            }
            val percent = t.total?.takeIf { it > 0 }?.let { (t.done * 100 / it).toInt().coerceIn(0, 100) }
            val body = listOfNotNull(percent?.let { L.formatter.percent(it / 100.0) }, rate?.let(L.formatter::speed)).joinToString(" · ")
            val hints = buildMap<String, Variant<*>> {
                percent?.let { put("value", Variant(it)) }
                // Low urgency: progress should not pop over what the viewer does.
                put("urgency", Variant(0.toByte()))
            }
            bus.show(t.notice, title, body, icon, emptyList(), hints)?.let { id ->
                synchronized(active) { active[requestId]?.notice = id }
            }
            launcher()
        }

        /** The launcher's badge counts the transfers; its bar shows their bytes together. */
        private fun launcher() {
            val bus = linux ?: return
            val (count, fraction) = synchronized(active) {
                val known = active.values.filter { (it.total ?: 0) > 0 }
                val total = known.sumOf { it.total ?: 0 }
                active.size to if (total > 0) known.sumOf { it.done }.toDouble() / total else 0.0
            }
            val props = mapOf<String, Variant<*>>(
                "count" to Variant(count.toLong()),
                "count-visible" to Variant(count > 0),
                "progress" to Variant(fraction.coerceIn(0.0, 1.0)),
                "progress-visible" to Variant(count > 0),
            )
            runCatching {
                bus.bus.sendMessage(UnityLauncherEntry.Update(ENTRY_PATH, APP_URI, props))
            }.onFailure { Logger.w(TAG, "launcher update failed: ${it.message}") }
        }
    }

    private const val EVERY_MS = 1_000L
    private const val ENTRY_PATH = "/com/telronix/desktop"
    private const val APP_URI = "application://${LinuxNotices.APP_ID}.desktop"
}
