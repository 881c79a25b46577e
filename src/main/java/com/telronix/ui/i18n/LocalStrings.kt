package com.telronix.ui.i18n

import com.telronix.i18n.Messages
import com.telronix.i18n.Translator
import java.util.Locale

/**
 * The interface texts for composables. Reading [current] in a composable reads the translator's
 * Compose state, so the composable is redrawn in the new language when the language changes.
 */
object LocalStrings {
    val current: Messages get() = Translator.messages
}

/** [LocalStrings] under the name the player and some screens use. */
val localStrings = LocalStrings

/**
 * The detail of the settings language row: the saved language's own name ("Français"), or, when
 * the app follows the system (blank [language]), "Automatic" with the language in use.
 */
fun languageRowDetail(s: Messages, language: String): String =
    if (language.isBlank()) "${s.settingsLanguageAutomatic} · ${ownName(s.tag)}" else ownName(language)

/** A language's name in that language, capitalised as a label. */
private fun ownName(tag: String): String {
    val locale = Locale.forLanguageTag(tag)
    return locale.getDisplayLanguage(locale).ifBlank { tag }.replaceFirstChar { it.titlecase(locale) }
}
