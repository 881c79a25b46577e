package com.telronix.desktop.cast

import java.net.InetAddress

/**
 * Describes a cast device.
 *
 * @param id        Unique device identifier
 * @param name      Friendly name shown to the user
 * @param model     Model name
 * @param address   Device IP address
 * @param port      Cast control port, 8009 by default
 * @param status    Current status string
 * @param capabilities Capability bitmask; bit 0 = video supported
 */
data class CastDevice(
    val id: String,
    val name: String,
    val model: String,
    val address: InetAddress,
    val port: Int = 8009,
    val status: String = "",
    val capabilities: Int = 0,
) {
    /**
     * True only when capabilities are known (non-zero) and video is NOT supported.
     * Devices with capabilities=0 are not treated as audio-only.
     */
    val audioOnly: Boolean
        get() = capabilities != 0 && (capabilities and 1) == 0
}
