/*
 * Builds the context menu for a chat row and handles the pointer and focus events that drive it.
 * It also links a type switch over ChatPageChip.Filter and ChatPageChip.Folder by hand. Pointer
 * events set a shared MutableState flag, and chatRowMenuItems emits the menu's entries, passing
 * onDismiss to every one. The type switch links its SwitchBootstraps handle and call site lazily.
 * It stores them in Linkage's two atomic cells, so each is linked at most once, and a linking
 * error is stored and thrown again on every later call.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import com.telronix.data.ChatSummary
import com.telronix.i18n.Messages
import com.telronix.ui.browse.ChatPageChip
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

// Opens the row menu on a secondary click, or on Ctrl + primary click on macOS.
private fun AwaitPointerEventScope.chatRowPointerEvent(menu: MutableState<Boolean>, event: PointerEvent) {
    val macContext = CHATS_ON_MAC &&
            event.keyboardModifiers.isCtrlPressed &&
            event.buttons.isPrimaryPressed
    // This only ever sets the flag to true; events that match neither case leave it unchanged.
    if (event.buttons.isSecondaryPressed || macContext) {
        menu.value = true
    }
}

private fun chatRowFocusChanged(hasFocus: MutableState<Boolean>, state: FocusState) {
    // Losing focus writes false, so the state always mirrors the latest FocusState.
    hasFocus.value = state.isFocused
}

@Composable
internal fun ColumnScope.chatRowMenuItems(
    s: Messages,
    onOpen: () -> Unit,
    favourite: Boolean,
    onStar: () -> Unit,
    actions: ChatRowActions,
    onDismiss: () -> Unit,
    chat: ChatSummary,
) {
    chatRowMenuEntry(onDismiss, s.commonOpen, s.keysEnter, TmIcons.folder, onOpen)
    // Both the label and the icon follow favourite: true shows the unfavourite text with a filled
    // star, and false shows the favourite text with an outlined star.
    chatRowMenuEntry(
        onDismiss,
        if (favourite) s.chatsUnfavourite else s.chatsFavourite,
        "S",
        if (favourite) TmIcons.star else TmIcons.starOutline,
        onStar,
    )
    // The hide entry exists only when onHide is non-null. remember keyed on hide and chat keeps
    // one lambda across recompositions until either changes.
    actions.onHide?.let { hide ->
        chatRowMenuEntry(onDismiss, s.browseRemoveChat, "H", TmIcons.visibilityOff, remember(hide, chat) {
            { hide(chat) }
        })
    }
}

@Composable
internal fun chatRowMenuEntryText(text: String) {
    Text(text, color = Tone.muted, style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun chatRowMenuEntryLabel(label: String) {
    Text(label)
}

@Composable
internal fun chatRowMenuEntryIcon(icon: ImageVector) {
    Icon(icon, contentDescription = null)
}

// Type switch over ChatPageChip.Filter and ChatPageChip.Folder, linked once through SwitchBootstraps.
private fun typeSwitchSite(value: Any?, restart: Int): Int {
    // Cell 0 holds the linked call site. A LinkageError raised while linking is stored in the same
    // cell instead.
    var linked = Linkage.cells.get(0)
    if (linked == null) {
        linked = try {
            Linkage.keep(
                0,
                Linkage.site(
                    typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch", typeSwitchSiteType(),
                    ChatPageChip.Filter::class.java, ChatPageChip.Folder::class.java,
                ),
                null,
            )
        } catch (error: LinkageError) {
            Linkage.keep(0, null, error)
        }
    }
    try {
        // invokeExact needs the exact (Object, int) to int type. SwitchBootstraps.typeSwitch
        // returns the index of the first label at or after restart that matches value. For
        // example, a Folder with restart 0 gives 1, a non-matching object gives 2, and null gives
        // -1.
        return (linked.get() as CallSite).target.invokeExact(value, restart) as Int
    } catch (thrown: Throwable) {
        // pass throws its argument unchanged. Its RuntimeException return type only lets the call
        // be written as a throw.
        throw Linkage.pass(thrown)
    }
}

private fun typeSwitchHandle(): MethodHandle {
    // Cell 1 holds the bootstrap handle that typeSwitchSite passes to Linkage.site.
    var linked = Linkage.cells.get(1)
    if (linked == null) {
        linked = try {
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", typeSwitchBootstrapType()),
                null,
            )
        } catch (error: ReflectiveOperationException) {
            // Reflective lookup failures are turned into the matching LinkageError before being
            // stored.
            Linkage.keep(1, null, Linkage.failure(error))
        } catch (error: LinkageError) {
            Linkage.keep(1, null, error)
        }
    }
    return linked.get() as MethodHandle
}

private fun typeSwitchBootstrapType(): MethodType {
    // This matches the typeSwitch bootstrap signature: (Lookup, String, MethodType, Object[])
    // returning CallSite.
    val parameters = arrayOf<Class<*>>(
        MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java,
    )
    return MethodType.methodType(CallSite::class.java, parameters)
}

private fun typeSwitchSiteType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Int::class.java)
    return MethodType.methodType(Int::class.java, parameters)
}

// Caches a linked value, or the error raised while linking it, once per cell.
private class Linkage(val value: Any?, val error: LinkageError?) {

    /**
     * A stored error is thrown again on every call, so a failed link never retries.
     */
    fun get(): Any? {
        error?.let { throw it }
        return value
    }

    companion object {
        val cells = AtomicReferenceArray<Linkage>(2)

        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
            // Only the first value stored in a cell is kept. A losing thread gets the winner's
            // Linkage, so every caller sees the same result.
            cells.compareAndSet(cell, null, Linkage(value, error))
            return cells.get(cell)
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
            try {
                val made = bootstrap.invokeWithArguments(*arguments)
                if (made !is CallSite) {
                    throw ClassCastException()
                }
                // arguments[2] is the requested site type, and a site whose target type differs is
                // rejected.
                if (made.target.type() != arguments[2]) {
                    throw WrongMethodTypeException()
                }
                return made
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first. The result
                // is then checked against the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            // An existing LinkageError cause is returned directly. Otherwise NoSuchMethodException
            // becomes NoSuchMethodError, IllegalAccessException becomes IllegalAccessError,
            // NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
            // IncompatibleClassChangeError.
            if (cause is LinkageError) {
                return cause
            }
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                error = IllegalAccessError(thrown.message)
            }
            if (thrown is NoSuchMethodException) {
                error = NoSuchMethodError(thrown.message)
            }
            if (thrown is NoSuchFieldException) {
                error = NoSuchFieldError(thrown.message)
            }
            error.initCause(thrown.cause ?: thrown)
            return error
        }

        fun pass(thrown: Throwable): RuntimeException {
            throw thrown
        }
    }
}
