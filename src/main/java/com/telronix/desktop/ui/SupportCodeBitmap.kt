/*
 * Renders the URL of the given About.Link as a QR code image at size 400.
 */
package com.telronix.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.telronix.ui.about.About
import com.telronix.ui.auth.QrCode

internal suspend fun supportCodeBitmap(link: About.Link): ImageBitmap =
    QrCode.render(link.url, size = 400)
