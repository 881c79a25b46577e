package com.telronix.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.telronix.desktop.os.OpenExternal
import com.telronix.ui.about.About
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

/**
 * The support popup: the coffee and UPI codes for a phone, and a button that opens the coffee
 * page. [key] names where it was opened from ("about", "settings", "nudge"); each caller keeps
 * its own open flag, so the key only keys the codes' rendering. The ask a nudge opens also passes
 * its answers: [onSupporter] and [onNever] add their buttons, and [onCoffee] runs in place of
 * [onDismiss] after the coffee page opens, so that only Close leaves the ask unanswered.
 */
@Composable
fun SupportPopup(
    key: String,
    onSupporter: (() -> Unit)? = null,
    onNever: (() -> Unit)? = null,
    onCoffee: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val codes by produceState(emptyList<ImageBitmap>(), key) { value = runCatching { listOf(coffeeCodeBitmap(), upiRowBitmap()) }.getOrDefault(emptyList()) }
    TmAlertDialog(
        onDismiss = onDismiss,
        confirm = { TextButton(onClick = { OpenExternal.browse("https://buymeacoffee.com/example"); (onCoffee ?: onDismiss)() }) { Text(s.supportBuyCoffee) } },
        dismiss = {
            Row {
                onNever?.let { TextButton(onClick = it) { Text(s.supportNeverAsk) } }
                onSupporter?.let { TextButton(onClick = it) { Text(s.supportAlreadySupport) } }
                TextButton(onClick = onDismiss) { Text(s.commonClose) }
            }
        },
        title = { Text(About.SUPPORT_TITLE) },
        message = { Text(s.aboutSupportNote, color = Tone.Muted) },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            codes.forEach { Image(it, contentDescription = null, modifier = Modifier.size(160.dp)) }
        }
    }
}
