/*
 * Copies the current media's tdlibVersion() result into the tdlibVersion state, replacing any
 * earlier value.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState

private suspend fun loadTdlibVersion(current: MutableState<PlayerMedia>, tdlibVersion: MutableState<String>) {
    tdlibVersion.value = current.value.tdlibVersion()
}
