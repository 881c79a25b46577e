package com.telronix.desktop.ui

import java.awt.EventQueue
import java.lang.reflect.Method
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.jupiter.api.extension.InvocationInterceptor
import org.junit.jupiter.api.extension.ReflectiveInvocationContext

/**
 * Runs a test that draws a scene on the AWT event thread, the thread of the app's window. Compose
 * posts a scene's delayed layout-rect callbacks (`RectManager.dispatchCallbacks`, which compacts
 * the scene's list of node rects) to that thread; beside a scene drawn on the test's own thread
 * they changed the list under its layout, and a node could drop out of it ("LayoutNode … not
 * found in RectList" as the scene closed). Here they wait until the test has run.
 */
class OnEventThread : InvocationInterceptor {
    override fun interceptTestMethod(
        invocation: InvocationInterceptor.Invocation<Void>,
        invocationContext: ReflectiveInvocationContext<Method>,
        extensionContext: ExtensionContext,
    ) {
        var failure: Throwable? = null
        EventQueue.invokeAndWait { try { invocation.proceed() } catch (e: Throwable) { failure = e } }
        failure?.let { throw it }
    }
}
