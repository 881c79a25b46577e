/*
 * Suspends until Td.restartSignIn() returns, with no result passed back.
 */
package com.telronix.desktop.ui

import com.telronix.data.Td

internal suspend fun restartSignInFromCodePane() {
    Td.restartSignIn()
}
