package com.telronix.cast

import java.net.DatagramSocket
import java.net.InetAddress

/** This computer's address as a receiver on the network sees it. */
object LanAddress {
    /**
     * The local address the system would send from to reach [receiver], found by "connecting" a
     * UDP socket (no packet goes out); null when no route leads there.
     */
    fun forReceiver(receiver: InetAddress): InetAddress? = runCatching {
        DatagramSocket().use { socket ->
            socket.connect(receiver, 9)
            socket.localAddress.takeUnless { it.isAnyLocalAddress }
        }
    }.getOrNull()
}
