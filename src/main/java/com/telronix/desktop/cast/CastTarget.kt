/*
 * Puts a receiver found by Google Cast or DLNA discovery into one shape. Each factory keeps its
 * source device in the matching field and leaves the other device field null.
 */
package com.telronix.desktop.cast

import com.telronix.cast.dlna.DlnaDevice
import java.net.InetAddress

/** A discovered receiver. */
data class CastTarget(
    val id: String,
    val name: String,
    val model: String,
    val address: InetAddress,
    val kind: ReceiverKind,
    val status: String = "",
    val cast: CastDevice? = null,
    val dlna: DlnaDevice? = null,
) {
    companion object {
        fun of(device: CastDevice) = CastTarget(
            device.id, device.name, device.model, device.address, ReceiverKind.GoogleCast, device.status, cast = device,
        )

        /**
         * DLNA targets carry no status, so status stays at its empty default. If neither
         * manufacturer nor model name is present, model is empty.
         */
        fun of(device: DlnaDevice) = CastTarget(
            id = "dlna:${device.udn}",
            name = device.name,
            // Manufacturer and model name, whichever are present, joined by a space.
            model = listOfNotNull(device.description.manufacturer, device.description.modelName)
                .joinToString(" ").trim(),
            address = device.address,
            kind = ReceiverKind.Dlna,
            dlna = device,
        )
    }
}
