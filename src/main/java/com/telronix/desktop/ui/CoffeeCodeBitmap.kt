/*
 * Renders a fixed web link as a QR code image, size 400.
 */
package com.telronix.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.telronix.ui.auth.QrCode

internal suspend fun coffeeCodeBitmap(): ImageBitmap =
    QrCode.render("https://buymeacoffee.com/example", size = 400)
