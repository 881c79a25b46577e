package com.telronix.desktop.os

/** Sends desktop notifications. */
interface DesktopNotices {
    /**
     * Shows a notification without buttons. Clicking it runs [onPress].
     */
    fun notice(title: String, body: String?, onPress: (() -> Unit)?) =
        notice(title, body, onPress, emptyList())

    /**
     * Same as [notice] but with action [buttons].
     */
    fun notice(title: String, body: String?, onPress: (() -> Unit)?, buttons: List<NoticeButton>)
}
