package com.telronix.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.telronix.ui.auth.QrCode

/**
 * Feedback QR as a bitmap, rendered in-process from the issue link at 400 px.
 */
internal suspend fun feedbackQrBitmap(issue: String): ImageBitmap =
    QrCode.render(issue, 400)
