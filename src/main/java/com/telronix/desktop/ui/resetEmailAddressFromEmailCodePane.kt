package com.telronix.desktop.ui

import com.telronix.data.Td

/**
 * Passes the String from Td.resetEmailAddress back to the caller unchanged.
 */
private suspend fun resetEmailAddressFromEmailCodePane(): String {
    return Td.resetEmailAddress()
}
