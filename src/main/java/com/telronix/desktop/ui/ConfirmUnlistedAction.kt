package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

import java.io.File

/** Remove: ask for confirmation first by marking the file as the one to confirm. */
class ConfirmUnlistedAction(private val file: File, private val confirmUnlisted: MutableState<File?>) : () -> Unit {
    override fun invoke() {
        // Nothing is deleted here; this replaces any file already awaiting confirmation.
        confirmUnlisted.value = file
    }
}
