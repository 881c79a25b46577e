package com.telronix.desktop.ui

import java.io.File

/**
 * A dialog shown over the storage screen: a confirmation, a refusal, or the remove-after-watching prompt.
 *
 * [Confirm.root] is null while no folder is chosen.
 */
sealed interface StorageDialog {

    /**
     * As a data class, two dialogs with equal fields compare equal.
     */
    data class Confirm(
        val root: File?,
        val title: String,
        val body: String,
        /** An optional warning sentence shown apart from [body]. */
        val warning: String?,
        val adopt: Boolean,
    ) : StorageDialog

    /**
     * A data object: one shared instance with a readable toString.
     */
    data object RemoveAfterWatching : StorageDialog

    /** The action was refused, with [reason] shown to the user. */
    data class Refused(val reason: String) : StorageDialog
}
