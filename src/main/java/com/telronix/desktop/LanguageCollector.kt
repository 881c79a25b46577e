package com.telronix.desktop

import com.telronix.i18n.Translator
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

/** Switch the translator when the saved language changes. */
internal object LanguageCollector : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The system locale tag, such as "en-US", is the only fallback passed with the saved
        // language.
        Translator.select(value, listOf(Locale.getDefault().toLanguageTag()))
    }
}
