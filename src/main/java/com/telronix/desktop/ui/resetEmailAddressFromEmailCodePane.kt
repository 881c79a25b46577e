/*
 * Suspends on Td.resetEmailAddress() and hands back its String result unchanged.
 */
package com.telronix.desktop.ui

import com.telronix.data.Td

internal suspend fun resetEmailAddressFromEmailCodePane(): String {
    return Td.resetEmailAddress()
}
