package com.telronix.desktop.cast

/**
 * The receiver's answer to a [Receiver.load]: loaded, or refused with an
 * optional reason.
 */
sealed interface ReceiverAnswer {
    data object Loaded : ReceiverAnswer
    /**
     * A null why means no reason was given.
     */
    data class Refused(val why: String? = null) : ReceiverAnswer
}
