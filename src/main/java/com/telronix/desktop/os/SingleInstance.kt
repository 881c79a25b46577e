package com.telronix.desktop.os

import com.telronix.platform.Logger
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE

/**
 * Keeps one running copy of the app per data folder. The first start holds a lock file there and
 * listens on a local socket beside it; a later start finds the lock taken, hands its arguments
 * over the socket and quits. A toast button relaunches the app with its `telronix:press/<id>`
 * URI, so this is also how toast presses reach [ToastPresses].
 */
object SingleInstance {

    private const val TAG = "SingleInstance"
    private const val LOCK = "instance.lock"
    private const val SOCKET = "instance.sock"

    /** A first copy that has just taken the lock may not listen yet: a later start retries for 2 s. */
    private const val CONNECT_TRIES = 20
    private const val CONNECT_PAUSE_MS = 100L

    private var lockChannel: FileChannel? = null
    private var lock: FileLock? = null
    private var server: ServerSocketChannel? = null
    private var socket: Path? = null
    private var onArgs: (List<String>) -> Unit = ::deliver

    /** Hand-overs that came before the window was drawn; [markReady] passes them on. */
    private var ready = false
    private val waiting = ArrayList<List<String>>()

    /**
     * Takes the lock in [dir]. True: this is the first copy and should run; [onArgs] gets the
     * arguments of every later start once [markReady] was called. False: another copy runs and
     * has been handed [args], so this one should quit.
     */
    @Synchronized
    fun acquire(dir: File, args: List<String>, onArgs: (List<String>) -> Unit = ::deliver): Boolean {
        dir.mkdirs()
        val path = File(dir, SOCKET).toPath()
        // Closing a second channel on the lock file would drop this process's own lock, so a
        // copy that already holds it goes straight to the hand-over.
        if (lock == null) {
            val channel = FileChannel.open(File(dir, LOCK).toPath(), CREATE, WRITE)
            val held = channel.tryLock()
            if (held != null) {
                lockChannel = channel
                lock = held
                this.onArgs = onArgs
                runCatching { listen(path) }
                    .onFailure { Logger.w(TAG, "later starts can't hand over: ${it.message}") }
                return true
            }
            channel.close()
        }
        // The lock is held, so another copy owns this data folder: this one quits even when the
        // hand-over fails, rather than share the folder.
        if (!handOver(path, args)) Logger.w(TAG, "the running copy did not take the arguments")
        return false
    }

    private fun listen(path: Path) {
        // The lock proves no copy listens on a socket file left here, so it is stale.
        Files.deleteIfExists(path)
        val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        channel.bind(UnixDomainSocketAddress.of(path))
        server = channel
        socket = path
        Thread({
            while (true) {
                // close() makes accept throw, which ends the thread.
                val client = runCatching { channel.accept() }.getOrNull() ?: break
                runCatching { client.use { receive(read(it)) } }
                    .onFailure { Logger.w(TAG, "bad hand-over: ${it.message}") }
            }
        }, "single-instance").apply { isDaemon = true }.start()
    }

    private fun handOver(path: Path, args: List<String>): Boolean {
        repeat(CONNECT_TRIES) {
            try {
                SocketChannel.open(UnixDomainSocketAddress.of(path)).use { channel ->
                    val out = DataOutputStream(Channels.newOutputStream(channel))
                    out.writeInt(args.size)
                    args.forEach(out::writeUTF)
                    out.flush()
                }
                return true
            } catch (_: IOException) {
                Thread.sleep(CONNECT_PAUSE_MS)
            }
        }
        return false
    }

    private fun read(channel: SocketChannel): List<String> {
        val input = DataInputStream(Channels.newInputStream(channel))
        return List(input.readInt()) { input.readUTF() }
    }

    private fun receive(args: List<String>) {
        val now = synchronized(this) {
            if (!ready) waiting += args
            ready
        }
        if (now) onArgs(args)
    }

    /** The window is up: passes on the hand-overs that waited for it, and later ones at once. */
    fun markReady() {
        val held = synchronized(this) {
            ready = true
            waiting.toList().also { waiting.clear() }
        }
        held.forEach { onArgs(it) }
    }

    /** A later start's arguments: a toast press runs its action, anything else raises the window. */
    private fun deliver(args: List<String>) {
        Logger.i(TAG, "another start handed over ${args.size} argument(s)")
        if (!ToastPresses.handle(args)) DesktopTransferNotifier.raise()
    }

    /** Stops listening and lets go of the lock, so the next start runs. */
    @Synchronized
    fun close() {
        runCatching { server?.close() }
        socket?.let { runCatching { Files.deleteIfExists(it) } }
        runCatching { lock?.release() }
        runCatching { lockChannel?.close() }
        server = null
        socket = null
        lock = null
        lockChannel = null
    }
}
