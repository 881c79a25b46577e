package com.telronix.desktop.player

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import com.telronix.cast.TestMedia
import com.telronix.desktop.cast.SwitchingEngine
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.openani.mediamp.source.UriMediaData

class PlayerKeysTest {
    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, type: KeyEventType = KeyEventType.KeyDown) = KeyEvent(key = key, type = type)

    /** Space arrives at the window, goes through the route to the player's keys and pauses the video. */
    @Test
    fun spaceTogglesPlayThroughTheRoute(): Unit = runBlocking {
        val engine = SwitchingEngine(MpvPlaybackEngine("no"))
        engine.open(UriMediaData(TestMedia.clip().path), 0, OpenPrefs())
        withTimeout(5_000) { engine.state.first { it.playing } }
        val toggle = PlayerTogglePlay(engine, mutableStateOf<Phase>(Phase.Playing))
        val keys = PlayerKeys({ KeyContext() }, { false }, { _, _ -> }, { error("did $it") }) { if (it.action == PlayerAction.TogglePlay) toggle() }
        val route = PlayerKeyRoute.Route(PlayerKeyDispatch(mutableStateOf(keys::onKey)), { false }, { false }, {})
        PlayerKeyRoute.open(route)
        try {
            assertTrue(PlayerKeyRoute.onWindowKey(key(Key.Spacebar)))
            withTimeout(5_000) { engine.state.first { !it.playing } }
        } finally {
            PlayerKeyRoute.close(route)
            engine.close()
        }
    }

    /** A key typed into a text box stays there: the route refuses it and the player never sees it. */
    @Test
    fun typingKeepsTheKeys() {
        var seen = 0
        val route = PlayerKeyRoute.Route({ seen++; true }, { false }, { true }, {})
        PlayerKeyRoute.open(route)
        try {
            assertFalse(PlayerKeyRoute.onWindowKey(key(Key.Spacebar)))
            assertEquals(0, seen)
        } finally {
            PlayerKeyRoute.close(route)
        }
    }

    /**
     * Escape leaves fullscreen but is the window's otherwise, and on a TV (full screen for good); app
     * shortcuts and a TV remote's up are not the player's.
     */
    @Test
    fun keyTableFollowsTheContext() {
        assertEquals(PlayerKey.LeaveFullscreen, PlayerKeys.keyFor(KeyPress(Key.Escape), KeyContext(fullscreen = true)))
        assertNull(PlayerKeys.keyFor(KeyPress(Key.Escape), KeyContext()))
        assertNull(PlayerKeys.keyFor(KeyPress(Key.Escape), KeyContext(fullscreen = true, tv = true)))
        assertNull(PlayerKeys.keyFor(KeyPress(Key.Spacebar, ctrl = true), KeyContext()))
        assertNull(PlayerKeys.keyFor(KeyPress(Key.DirectionUp), KeyContext(tv = true)))
        assertEquals(PlayerKey.Next, PlayerKeys.keyFor(KeyPress(Key.N, shift = true), KeyContext()))
    }

    /** XF86AudioPlay comes from AWT with no key code, only X11's code 172: the player reads it through PlayerRemote. */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun mediaKeyPlaysThroughTheRemoteTable() {
        val awt = object : java.awt.event.KeyEvent(object : java.awt.Component() {}, KEY_PRESSED, 0L, 0, VK_UNDEFINED, CHAR_UNDEFINED) {
            override fun paramString() = "KEY_PRESSED,keyCode=0,rawCode=172"
        }
        val done = mutableListOf<PlayerAction>()
        val keys = PlayerKeys({ KeyContext() }, { false }, { _, _ -> }, { done += it }) { error("ran $it") }
        assertTrue(keys.onKey(KeyEvent(Key(0), KeyEventType.KeyDown, nativeEvent = awt)))
        assertEquals(listOf<PlayerAction>(PlayerAction.TogglePlay), done)
    }

    /** While the screen is locked every key is kept from the player; Enter goes down and up as the unlock hold. */
    @Test
    fun lockedScreenHoldsEveryKey() {
        val lockKeys = mutableListOf<Pair<Boolean, Boolean>>()
        val keys = PlayerKeys({ KeyContext() }, { true }, { unlock, down -> lockKeys += unlock to down }, { error("did $it") }) { error("ran $it") }
        assertTrue(keys.onKey(key(Key.Spacebar)))
        assertTrue(keys.onKey(key(Key.Enter)))
        assertTrue(keys.onKey(key(Key.Enter, KeyEventType.KeyUp)))
        assertEquals(listOf(false to true, true to true, true to false), lockKeys)
    }
}
