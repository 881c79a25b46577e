package com.telronix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.telronix.data.BookmarkStore
import com.telronix.data.PlaybackWarmup
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.desktop.os.AppExit
import com.telronix.desktop.player.MpvNatives
import com.telronix.desktop.player.DevArgs
import com.telronix.desktop.player.PlayerScreen
import com.telronix.desktop.player.runDevSequence
import com.telronix.desktop.player.warmStream
import com.telronix.desktop.os.NativeFullscreen
import com.telronix.desktop.os.SingleInstance
import com.telronix.desktop.os.StartupFailure
import com.telronix.desktop.os.SystemAppearance
import com.telronix.desktop.os.WindowChromeMode
import com.telronix.desktop.os.WindowKeyFocus
import com.telronix.desktop.os.WindowMemory
import com.telronix.desktop.os.X11SideScroll
import com.telronix.desktop.ui.BigScreen
import com.telronix.desktop.ui.CrashQuestionHost
import com.telronix.desktop.ui.DesktopShell
import com.telronix.desktop.ui.DevOptions
import com.telronix.desktop.ui.FocusVisible
import com.telronix.desktop.ui.Destination
import com.telronix.desktop.ui.LaunchOptions
import com.telronix.desktop.ui.LocalWindowChrome
import com.telronix.desktop.ui.ProvideInterfaceScale
import com.telronix.desktop.ui.RecoveringWindow
import com.telronix.desktop.ui.ResizeEdges
import com.telronix.desktop.ui.ShellOrFailure
import com.telronix.desktop.ui.ShellState
import com.telronix.desktop.ui.WindowChrome
import com.telronix.desktop.ui.WindowControlsFallback
import com.telronix.desktop.ui.WindowRecovery
import com.telronix.platform.Background
import com.telronix.ui.theme.TelronixTheme
import com.telronix.ui.theme.rememberUiScale
import java.io.File
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The window's size on a first start, before one was remembered. */
private val FIRST_SIZE = DpSize(1280.dp, 800.dp)

/**
 * Starts TelroNix: settles the folders and the stores, makes sure only one copy runs, starts
 * Telegram and opens the window with the shell.
 */
fun main(args: Array<String>) {
    val options = LaunchOptions.parse(args.toList())
    DesktopServices.start(DesktopPaths.dataDir, File(DesktopPaths.home(), "updates"))
    val settings = DesktopServices.settings
    val prefs = DesktopServices.prefs
    // A storage move asked for in Settings takes effect here, before anything opens the old folders.
    DesktopPaths.use(DesktopStorage.relocation.applyPending(prefs))
    // From here a crash is kept for the next launch; one that stops the start is also said.
    DesktopCrashReports.watch(File(DesktopPaths.dataDir, "crashes"))
    StartupFailure.install(DesktopCrashReports::beforeStartupFailure)
    val shell = try {
        DesktopCrashReports.launch(settings)
        DesktopCrashReports.crashAtStartIfAsked()
        // A second start hands its arguments to the running copy (which raises its window) and ends.
        if (!SingleInstance.acquire(DesktopPaths.home(), args.toList())) return
        start(options, settings, prefs)
    } catch (error: Throwable) {
        StartupFailure.fail(error)
    }
    application {
        MainWindow(shell, prefs, startFullscreen(options, prefs.now)) { quit(shell) }
    }
}

/** Everything the window needs before it opens: input, language, layout, updates, Telegram, downloads. */
private fun start(options: LaunchOptions, settings: SettingsStore, prefs: DesktopPrefs): ShellState {
    X11SideScroll.install()
    FocusVisible.install()
    // The language is read before the first frame, so the window opens in it.
    runBlocking { LanguageCollector.emit(settings.language.value) }
    Background.scope.launch { settings.language.collect(LanguageCollector) }
    Background.scope.launch { settings.reducedMotion.collect(ReducedMotionCollector) }
    Background.scope.launch { settings.lowStorageMode.collect(StreamWarmupCollector) }
    Background.scope.launch { settings.lightThumbnails.collect(ThumbnailsCollector) }
    Background.scope.launch { prefs.state.collect(LayoutCollector) }
    // The command line's layout wins over the saved one for this run.
    BigScreen.override = options.layout
    DesktopUpdates.configure()
    Background.scope.launch { DesktopUpdates.migrate(prefs, settings) }
    Td.start(File(DesktopPaths.cacheDir, "tdlib"))
    val downloads = DesktopDownloadRunner(settings)
    // Offline downloads wait for the network and go again when it is back.
    Background.scope.launch { watchNetworkStatus(DesktopConnectivity, downloads) }
    return ShellState(settings, DesktopServices.watched, downloads, BookmarkStore(DesktopPaths.dataDir))
}

/** Fullscreen at the start: the command line's choice, else the saved one; the TV layout implies it. */
internal fun startFullscreen(options: LaunchOptions, saved: DesktopSettings): Boolean =
    options.fullscreen ?: (saved.startFullscreen || (options.layout ?: saved.layout) == DesktopLayout.Tv)

/** Closes the player, waits for its streams to close, then ends the process. */
private fun quit(shell: ShellState) {
    shell.closePlayer()
    thread(name = "quit") {
        runBlocking { awaitStreamsClosed() }
        AppExit.now()
    }
}

@Composable
private fun ApplicationScope.MainWindow(shell: ShellState, prefs: DesktopPrefs, startFullscreen: Boolean, onClose: () -> Unit) {
    val settings = shell.settings
    val windowState = remember { WindowMemory.restore(DesktopPaths.dataDir, FIRST_SIZE) }
    val mode = remember { WindowChromeMode.current(prefs.now.systemTitleBar) }
    val undecorated = mode.inApp
    // A crash in the content is reported and replaced by a failure card in a fresh window.
    val recovery = remember { WindowRecovery(DesktopCrashReports::contained) }
    // The video engine, wrapped so that playback can move to a cast receiver and back.
    val engine = remember {
        MpvNatives.prepare()
        SwitchingEngine(MpvNatives.create(if (prefs.now.softwareDecoding) "no" else "auto-safe"))
    }
    RecoveringWindow(
        recovery,
        onCloseRequest = onClose,
        state = windowState,
        title = "TelroNix",
        undecorated = undecorated,
        icon = null,
        onPreviewKeyEvent = PreviewKeyHandler(shell),
        onKeyEvent = ShellKeyRef(shell),
    ) {
        val raise = remember { Ref.ObjectRef<() -> Unit>().apply { element = { window.isVisible = true; window.toFront() } } }
        val chrome = remember { windowChrome(mode, this, windowState, onClose) }
        WindowTasks(shell, windowState, undecorated, startFullscreen)
        LaunchedEffect(Unit) {
            wireDesktopServices(shell, raise, this@RecoveringWindow)
            // Downloads an older version left in the engine's cache move to the Downloads folder,
            // with the window's notifications now in place.
            Background.scope.launch(Dispatchers.IO) {
                runCatching { DownloadMigration(settings, notifier = { DesktopStorage.notifier }).run() }
            }
        }
        LaunchedEffect(Unit) { runUpdatesAfterFrame() }
        // -Dtelronix.dev=true runs the dev sequence (telronix.dev.* properties) each time the player
        // opens, so its offsets count from the open; closing the player ends it.
        val playing = shell.nowPlaying != null
        if (DevOptions.forced) LaunchedEffect(playing) {
            if (playing) runDevSequence(DevArgs(), this@RecoveringWindow, windowState, this@MainWindow, engine, shell)
        }
        // Hovering or focusing a video starts fetching its first bytes, so playing starts sooner.
        DisposableEffect(Unit) {
            PlaybackWarmup.setWarmer { item -> Background.scope.launch { warmStream(settings, item, false) } }
            WarmerDisposal()
        }
        val dark by SystemAppearance.dark.collectAsState()
        TelronixTheme(settings, dark) {
            val colors = MaterialTheme.colorScheme
            LaunchedEffect(undecorated) { TitleBarTask(undecorated, this@RecoveringWindow, colors) }
            val scale = rememberUiScale(settings)
            LaunchedEffect(scale.value, BigScreen.on) { minimumSizeTask(this@RecoveringWindow, BigScreen.on, scale) }
            ProvideInterfaceScale(scale.value, BigScreen.on) {
                CompositionLocalProvider(LocalWindowChrome provides chrome) {
                    ShellOrFailure(recovery, onTryAgain = {}, onSettings = { shell.go(Destination.Settings) }) {
                        DesktopShell(shell) { request, close -> PlayerScreen(request, close, engine, shell) }
                    }
                    // Asks whether to send a crash kept from this run or an earlier one.
                    CrashQuestionHost(settings)
                    // No page header draws the window buttons on the desktop layout, so the floating ones do.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) { WindowControlsFallback() }
                    if (mode == WindowChromeMode.Custom) ResizeEdges(window)
                }
            }
        }
    }
}

/** The window's own upkeep: focus, placement memory, fullscreen and the edges of an undecorated frame. */
@Composable
private fun FrameWindowScope.WindowTasks(shell: ShellState, windowState: WindowState, undecorated: Boolean, startFullscreen: Boolean) {
    DisposableEffect(Unit) {
        val remove = WindowKeyFocus.install(window)
        onDispose { remove() }
    }
    LaunchedEffect(Unit) { StartupTask() }
    LaunchedEffect(Unit) { WindowFollowTask(windowState) }
    LaunchedEffect(Unit) { FullscreenTask(startFullscreen, shell, this@WindowTasks) }
    LaunchedEffect(undecorated) { holdCaptions(undecorated, this@WindowTasks) }
    if (undecorated) {
        DisposableEffect(Unit) {
            val follower = WindowFollower(this@WindowTasks)
            window.addComponentListener(follower)
            FollowListenerDisposal(this@WindowTasks, follower)
        }
    }
    val nativeFullscreen = remember { NativeFullscreen(window) }
    val beforeFullscreen = remember { mutableStateOf(WindowPlacement.Floating) }
    val fullscreenSeen = remember { mutableStateOf(shell.fullscreen) }
    LaunchedEffect(shell.fullscreen) {
        syncFullscreen(shell, nativeFullscreen, windowState, beforeFullscreen)
        focusWindowOnFullscreenChange(shell, this@WindowTasks, fullscreenSeen)
    }
}

/** The in-app window controls for [mode]; null where the system draws them. */
private fun windowChrome(mode: WindowChromeMode, scope: FrameWindowScope, state: WindowState, onClose: () -> Unit): WindowChrome? {
    if (!mode.inApp) return null
    val maximized = { state.placement == WindowPlacement.Maximized }
    return WindowChrome(
        mode = mode,
        window = scope.window,
        // A tiling manager places and sizes its windows itself: only closing is ours.
        onMinimize = if (mode == WindowChromeMode.Tiling) null else ({ state.isMinimized = true }),
        onToggleMaximize = {
            state.placement = if (maximized()) WindowPlacement.Floating else WindowPlacement.Maximized
        },
        onClose = onClose,
        maximized = maximized,
        closeOnly = mode == WindowChromeMode.Tiling,
    )
}
