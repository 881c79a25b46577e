/*
 * Reads the code state, trims surrounding whitespace, and returns Td.submitCode's String.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

import com.telronix.data.Td

internal suspend fun submitCodePane(code: MutableState<String>): String {
    // The state itself stays untrimmed, so " 123 " is sent as "123".
    val trimmed = code.value.trim()
    return Td.submitCode(trimmed)
}
