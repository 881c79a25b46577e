package com.telronix.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.telronix.ui.components.SheetHost

/**
 * The desktop [SheetHost]. It forwards to [DesktopSheet] and ignores the
 * `beyondPeek` flag.
 */
internal object DesktopSheetHost : SheetHost {
    @Composable
    override fun Sheet(onDismiss: () -> Unit, beyondPeek: Boolean, content: @Composable ColumnScope.() -> Unit) {
        // beyondPeek is dropped here. DesktopSheet gets only the dismiss callback and the content.
        DesktopSheet(onDismiss = onDismiss, content = content)
    }
}
