package com.telronix.desktop.ui

import java.io.File

/** Reads a backup as text, refusing a file over 32 MiB; null on failure. */
internal fun readBackupText(file: File): String? =
    runCatching {
        // 33554432 bytes is 32 × 1024 × 1024; anything larger yields null.
        file
            .takeIf { it.length() <= 33554432L }
            ?.readText()
    }.getOrNull()
