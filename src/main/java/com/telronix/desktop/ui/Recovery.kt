package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import com.telronix.platform.Logger

/**
 * What keeps a crash in the window's content from taking the app down. [factory] is the window's
 * exception handler: it reports the error ([report], crash reports' `contained`), keeps it as
 * [failure] and bumps [generation], so [RecoveringWindow] replaces the broken window with a fresh
 * one where [ShellOrFailure] shows the failure card. [tryAgain] clears the failure, again in a
 * fresh window.
 */
@OptIn(ExperimentalComposeUiApi::class)
class WindowRecovery(private val report: (Throwable) -> Unit) {
    var generation by mutableIntStateOf(0)
        private set
    var failure: Throwable? by mutableStateOf(null)
        private set

    val factory = WindowExceptionHandlerFactory { _ ->
        androidx.compose.ui.window.WindowExceptionHandler { error ->
            Logger.w(TAG, "The window's content failed", error)
            runCatching { report(error) }
            failure = error
            generation++
        }
    }

    fun tryAgain() {
        failure = null
        generation++
    }

    private companion object {
        const val TAG = "WindowRecovery"
    }
}

/** A narrow column in the middle of the window, for a card with nothing else around it. */
@Composable
fun Centred(content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
