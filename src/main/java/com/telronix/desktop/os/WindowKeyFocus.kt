package com.telronix.desktop.os

import com.telronix.platform.Logger
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.SwingUtilities

/**
 * 키보드 포커스를 창 안의 Compose 콘텐츠 컴포넌트에 묶는다.
 */
object WindowKeyFocus {
    private const val TAG = "WindowKeyFocus"

    // The Compose content component is recognised by a key listener of this class.
    // The largest such component is taken as the content.
    private const val COMPOSE_LISTENER = "androidx.compose.ui.scene.ComposeSceneMediator"

    /** 키보드 이벤트를 받는 Compose 콘텐츠 컴포넌트/ The Compose content component that actually receives key events. */
    fun contentOf(window: Window): Component? {
        var best: Component? = null
        var bestArea = -1L

        fun walk(c: Component) {
            if (c.keyListeners.any { it.javaClass.name.startsWith(COMPOSE_LISTENER) }) {
                // Widened to Long so a large width times height cannot overflow Int.
                val area = c.width.toLong() * c.height

                // Strict > keeps the first match found depth-first on equal areas. Starting at -1
                // accepts even a zero-size match.
                if (area > bestArea) {
                    best = c
                    bestArea = area
                }
            }

            if (c is Container) c.components.forEach { walk(it) }
        }

        // On failure the best match found so far is still returned, possibly null.
        runCatching { walk(window) }.onFailure { Logger.w(TAG, "content lookup failed: ${it.message}") }
        return best
    }

    /**
     * 콘텐츠가 [java.awt.im.InputMethodRequests] 핸들러를 가지고 있는 경우 true.
     */
    fun textInputActive(window: Window): Boolean =
        runCatching { contentOf(window)?.inputMethodRequests != null }.getOrDefault(false)

    /**
     * Push keyboard focus to the Compose content if it is showing, otherwise to the window.
     */
    fun focus(window: Window) {
        val content = contentOf(window)

        if (content != null && content.isShowing) {
            content.requestFocus()
            return
        }

        window.requestFocus()
    }

    internal fun isAroundContent(target: Component?, content: Component, window: Component): Boolean = when (target) {
        // Events already aimed at the content return false so they are never delivered twice. The
        // window itself, or any container that encloses the content, counts as around it.
        null,
        content,
            -> false

        window -> true
        is Container -> SwingUtilities.isDescendingFrom(content, target)
        else -> false
    }

    /**
     * Keep Compose content as the key event target. When the window gains focus while
     * focus sits on the window or a container enclosing the content, focus is taken back
     * to the content. Keys arriving at the window / enclosing panel are redirected to the
     * content's key listeners. Returns a function that removes both hooks.
     *
     * @param window the window to pin/redirect for
     */
    fun install(window: Window): () -> Unit {
        val fm = KeyboardFocusManager.getCurrentKeyboardFocusManager()

        val onFocus = object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent) {
                // Deferred until the current focus event has finished dispatching. Failures are
                // dropped.
                EventQueue.invokeLater {
                    runCatching {
                        takeBack(window, fm)
                    }
                }
            }
        }

        // Any exception yields false, so the event continues to its normal target.
        val dispatcher = KeyEventDispatcher { e ->
            runCatching { redirect(e, window) }.getOrDefault(false)
        }

        window.addWindowFocusListener(onFocus)
        fm.addKeyEventDispatcher(dispatcher)

        return {
            window.removeWindowFocusListener(onFocus)
            fm.removeKeyEventDispatcher(dispatcher)
        }
    }

    private fun takeBack(window: Window, focusManager: KeyboardFocusManager) {
        // The window may have lost focus again before this deferred call runs.
        if (!window.isFocused) return
        val content = contentOf(window) ?: return
        val current = focusManager.focusOwner

        if (current == null || isAroundContent(current, content, window)) {
            content.requestFocusInWindow()
        }
    }

    private fun redirect(e: KeyEvent, window: Window): Boolean {
        val src = e.component ?: return false

        // The dispatcher is global to the focus manager, so keys from other windows must pass
        // through untouched.
        if (src != window && SwingUtilities.getWindowAncestor(src) != window) {
            return false
        }

        val content = contentOf(window) ?: return false

        if (!isAroundContent(src, content, window)) {
            return false
        }

        // A copy with the content as its source, so listeners see the content as the origin.
        val redirect = KeyEvent(
            content,
            e.id,
            e.`when`,
            e.modifiersEx,
            e.keyCode,
            e.keyChar,
            e.keyLocation,
        )

        for (l in content.keyListeners) {
            when (e.id) {
                KeyEvent.KEY_TYPED -> l.keyTyped(redirect)
                KeyEvent.KEY_PRESSED -> l.keyPressed(redirect)
                KeyEvent.KEY_RELEASED -> l.keyReleased(redirect)
            }
        }

        // focus is otherwise only taken back on window focus gain, so also reclaim it on key press
        if (e.id == KeyEvent.KEY_PRESSED) {
            content.requestFocusInWindow()
        }

        e.consume()

        // Returning true stops the focus manager from dispatching the original event any further.
        return true
    }
}
