/*
 * Suspends on Td.forgotPassword() and hands back its String result unchanged.
 */
package com.telronix.desktop.ui

import com.telronix.data.Td

internal suspend fun forgotPasswordFromPasswordPane(): String {
    return Td.forgotPassword()
}
