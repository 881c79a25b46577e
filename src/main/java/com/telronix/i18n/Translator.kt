package com.telronix.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * The interface language switch. [select] picks the table from the saved language and the
 * system's; [messages] is the table in use. It is Compose state, so every composable that read a
 * text is recomposed when the language changes, while plain code simply reads the current table.
 */
object Translator {
    /** The languages the interface is written in, English first (it is also the fallback). */
    val languages: List<Messages> = listOf(Messages(), French)

    /** The texts in the selected language. */
    var messages: Messages by mutableStateOf(languages.first())
        private set

    /**
     * Selects the first language, of [saved] (blank for "follow the system") and then
     * [fallbacks] (system locale tags), that the interface is written in. A tag matches exactly
     * or by its language alone, so "fr-CA" gets French; with no match the interface is in English.
     */
    fun select(saved: String, fallbacks: List<String>) {
        messages = (listOf(saved) + fallbacks).firstNotNullOfOrNull(::find) ?: languages.first()
    }

    private fun find(tag: String): Messages? {
        if (tag.isBlank()) return null
        val language = Locale.forLanguageTag(tag.trim().replace('_', '-')).language
        return languages.firstOrNull { it.tag.equals(tag.trim(), ignoreCase = true) }
            ?: languages.firstOrNull { it.tag == language }
    }
}

/**
 * The texts in the selected language, for code outside composables (services, engines, dialogs
 * shown before the window). Read it at the moment the text is shown, so it follows the language.
 */
val L: Messages get() = Translator.messages
