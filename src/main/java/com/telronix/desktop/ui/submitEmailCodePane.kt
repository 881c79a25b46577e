/*
 * Sends the code state's value to Td.submitEmailCode untrimmed, returning its String.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

import com.telronix.data.Td

internal suspend fun submitEmailCodePane(code: MutableState<String>): String {
    return Td.submitEmailCode(code.value)
}
