package com.telronix.desktop.ui

import com.telronix.data.Td

/** Requests a fresh QR code. */
internal suspend fun refreshQrPhone() {
    // Same call as refreshQrPlate; keep both refreshes in step.
    Td.refreshQrCode()
}
