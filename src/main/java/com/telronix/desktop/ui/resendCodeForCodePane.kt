/*
 * Suspends on Td.resendCode() and hands back its String result unchanged.
 */
package com.telronix.desktop.ui

import com.telronix.data.Td

internal suspend fun resendCodeForCodePane(): String {
    return Td.resendCode()
}
