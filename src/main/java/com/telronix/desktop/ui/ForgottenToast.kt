/*
 * Shows the text from GoneVideos.message for the forgotten entry through the supplied toast
 * callback.
 */
package com.telronix.desktop.ui

import com.telronix.data.GoneVideos

private suspend fun showForgottenMessage(forgotten: GoneVideos.Forgotten, toast: (String) -> Unit) =
    toast(GoneVideos.message(forgotten))
