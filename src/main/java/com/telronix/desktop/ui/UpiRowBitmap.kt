package com.telronix.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.telronix.ui.auth.QrCode

/**
 * This function keeps no cache, so each call renders the code again.
 */
internal suspend fun upiRowBitmap(): ImageBitmap =
    // UPI payment link: `pa` is the payee address; `pn` is the payee
    // label; `cu` pins the currency to INR; `tn` is the payment note.
    // Spaces are percent-encoded.
    QrCode.render(
        text = "upi://pay?pa=example@okaxis&pn=TelroNix&cu=INR&tn=TelroNix%20support",
        size = 400,
    )
