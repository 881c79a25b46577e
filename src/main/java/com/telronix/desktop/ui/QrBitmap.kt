package com.telronix.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.telronix.ui.auth.QrCode

/** Renders [link] as a 560-pixel QR code bitmap. */
internal suspend fun renderQrBitmap(link: String): ImageBitmap = QrCode.render(link, 560)
