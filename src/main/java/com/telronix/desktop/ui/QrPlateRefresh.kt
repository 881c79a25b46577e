package com.telronix.desktop.ui

import com.telronix.data.Td

/** Requests a fresh QR code. */
internal suspend fun refreshQrPlate() {
    // Any new code comes from Td; this function returns nothing itself.
    Td.refreshQrCode()
}
