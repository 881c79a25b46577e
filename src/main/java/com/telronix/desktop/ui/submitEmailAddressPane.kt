/*
 * Sends the address state's current value to Td.submitEmailAddress untrimmed, returning its
 * String.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

import com.telronix.data.Td

internal suspend fun submitEmailAddressPane(address: MutableState<String>): String {
    return Td.submitEmailAddress(address.value)
}
