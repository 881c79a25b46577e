package com.telronix.desktop.player

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telronix.cast.TestMedia
import com.telronix.cast.dlna.DlnaDiscovery
import com.telronix.data.DownloadRequest
import com.telronix.data.OfflineDownloads
import com.telronix.data.PageCache
import com.telronix.data.StandInSession
import com.telronix.desktop.DesktopServices
import com.telronix.desktop.PreviewKeyHandler
import com.telronix.desktop.cast.CastTarget
import com.telronix.desktop.cast.DesktopCast
import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.desktop.ui.DetailPaneHost
import com.telronix.desktop.ui.DetailRequest
import com.telronix.desktop.ui.PlayRequest
import com.telronix.desktop.ui.ShellState
import com.telronix.stubs.cast.DlnaRendererStandIn
import com.telronix.ui.browse.MediaListViewModel
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/** The player as the shell opens it, on the Telegram stand-in and the mpv stand-in. */
class PlayerScreenTest {
    companion object {
        private lateinit var root: File

        @JvmStatic
        @BeforeAll
        fun signIn() {
            root = createTempDirectory("player-test").toFile()
            val served = File(root, "telegram")
            File(served, "Films/Clip.mp4").apply { parentFile.mkdirs(); writeBytes(mp4()) }
            File(served, "Details/Clip.mp4").apply { parentFile.mkdirs(); writeBytes(mp4()) }
            // One a receiver plays (H.264 and AAC in Matroska), 20 s by its header and by its size alike.
            TestMedia.mkv(20_000f, TestMedia.track(1, 1, "V_MPEG4/ISO/AVC"), TestMedia.track(2, 2, "A_AAC"), size = 5_000_000)
                .copyTo(File(served, "Cast/Clip.mkv"))
            DesktopServices.start(File(root, "data"), File(root, "updates"))
            StandInSession.signIn(served, File(root, "tdlib"), "+44 7700 900127")
        }

        /** Leaves TDLib signed out, as the other Telegram tests expect to find it. */
        @JvmStatic
        @AfterAll
        fun signOut() = StandInSession.signOut()

        private fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
    }

    private val noDownloads = object : OfflineDownloads.Runner {
        override fun enqueue(request: DownloadRequest) = Unit
        override fun cancel(fileId: Int) = Unit
    }
    private val shell = ShellState(DesktopServices.settings, DesktopServices.watched, noDownloads)

    private suspend fun clip(chatTitle: String) = PageCache().chats().first { it.title == chatTitle }
        .let { chat -> MediaListViewModel(chat.id, PageCache()).state.first { !it.loading && it.items.isNotEmpty() }.items.single() }

    /**
     * The controls hide once the pointer rests for their timeout, though Compose goes on sending
     * moves with no motion; a real move brings them back.
     */
    @Test
    fun controlsHideWhileThePointerRests(): Unit = runBlocking {
        val item = clip("Films")
        val engine = SwitchingEngine(MpvPlaybackEngine("no"))
        val scene = ImageComposeScene(1280, 800) { PlayerScreen(PlayRequest(item, true, "Films"), {}, engine, shell) }
        // The control row's clock ("0:03 / 0:10") shows only with the controls.
        suspend fun pointerAt(at: Offset, controls: Boolean) {
            while (scene.semanticsOwners.any { owner -> texts(owner.unmergedRootSemanticsNode).any { " / " in it } } != controls) {
                scene.sendPointerEvent(PointerEventType.Move, at)
                scene.render()
                delay(100)
            }
        }
        try {
            withTimeout(20_000) {
                pointerAt(Offset(640f, 400f), controls = true)
                pointerAt(Offset(640f, 400f), controls = false)
                pointerAt(Offset(660f, 410f), controls = true)
            }
        } finally {
            scene.close()
            engine.close()
        }
    }

    /**
     * A receiver lost while it plays leaves the video to this computer, from where the receiver last
     * answered rather than from the cast clock that ran on; one lost after the player was left on it (the
     * app stays connected, so the next video goes there) leaves the next video here, saying so.
     */
    @Test
    fun aLostReceiverLeavesTheVideoToThisComputer(): Unit = runBlocking {
        val item = clip("Cast")
        val engine = SwitchingEngine(MpvPlaybackEngine("no"))
        fun connect(renderer: DlnaRendererStandIn) = DesktopCast.connect(CastTarget.of(DlnaDiscovery.describe(renderer.location, "")!!))
        fun player() = ImageComposeScene(1280, 800) { PlayerScreen(PlayRequest(item, true, "Cast"), {}, engine, shell) }
        suspend fun ImageComposeScene?.until(test: () -> Boolean) = withTimeout(20_000) { while (!test()) { this@until?.render(); delay(100) } }
        val first = DlnaRendererStandIn()
        connect(first)
        val playing = player()
        val second = DlnaRendererStandIn()
        try {
            playing.until { first.state == "PLAYING" && engine.state.value.positionMs >= 5_000 }
            val at = engine.state.value.positionMs
            first.close()
            // Lost after five missed polls; the video then opens here again.
            playing.until { DesktopCast.state.value == DesktopCast.State.Idle }
            repeat(10) { playing.render(); delay(100) }
            playing.until { engine.state.value.let { it.playing && !it.seekPending } }
            assertTrue(engine.state.value.positionMs - at in -1_000..2_500, "${engine.state.value.positionMs} ms here, $at ms there")

            connect(second)
            playing.until { second.state == "PLAYING" }
        } finally {
            playing.close()
        }
        null.until { second.state == "STOPPED" }
        second.close()
        null.until { DesktopCast.state.value is DesktopCast.State.Lost }
        val here = player()
        try {
            here.until { here.semanticsOwners.any { owner -> "Lost the connection to Stand-in Renderer" in texts(owner.unmergedRootSemanticsNode) } }
            here.until { engine.active === engine.local && engine.state.value.opened && engine.state.value.playing }
            assertEquals(DesktopCast.State.Idle, DesktopCast.state.value)
        } finally {
            here.close()
            engine.close()
        }
    }

    /**
     * The player opened from a video's details has the keys over them: Tab and Return, which the
     * window hands the player's route first, press nothing in the details under it (the row after
     * Play is Download), and once the player is left the details' play row has the focus again.
     */
    @Test
    fun thePlayerOverAVideosDetailsTakesTheirKeys(): Unit = runBlocking {
        val item = clip("Details")
        val engine = SwitchingEngine(MpvPlaybackEngine("no"))
        var queued = 0
        val shell = ShellState(DesktopServices.settings, DesktopServices.watched, object : OfflineDownloads.Runner {
            override fun enqueue(request: DownloadRequest) { queued++ }
            override fun cancel(fileId: Int) = Unit
        })
        val scene = ImageComposeScene(1280, 800) {
            Box(Modifier.onPreviewKeyEvent(PreviewKeyHandler(shell))) {
                DetailPaneHost(shell)
                shell.nowPlaying?.let { PlayerScreen(it, { shell.closePlayer() }, engine, shell) }
            }
        }
        fun focused(node: SemanticsNode): List<String> =
            if (node.config.getOrNull(SemanticsProperties.Focused) == true) texts(node) else node.children.flatMap(::focused)
        suspend fun until(test: (List<String>) -> Boolean) =
            withTimeout(20_000) { while (!test(scene.semanticsOwners.flatMap { focused(it.unmergedRootSemanticsNode) })) { scene.render(); delay(50) } }
        @OptIn(InternalComposeUiApi::class)
        fun press(key: Key) = listOf(KeyEventType.KeyDown, KeyEventType.KeyUp).forEach { scene.sendKeyEvent(KeyEvent(key, it)) }
        try {
            shell.openDetail(DetailRequest(item, "Details"))
            until { "Play" in it }
            shell.openPlayer(item, false)
            until { engine.state.value.playing }
            press(Key.Tab)
            repeat(5) { scene.render(); delay(50) }
            press(Key.Enter)
            repeat(5) { scene.render(); delay(50) }
            assertEquals(0, queued)
            shell.closePlayer()
            until { focused -> focused.any { it == "Play" || it.startsWith("Resume") } }
        } finally {
            scene.close()
            engine.close()
        }
    }
}
