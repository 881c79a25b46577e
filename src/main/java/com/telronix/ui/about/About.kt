package com.telronix.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.i18n.L

/**
 * The About page's texts and links: the licence and warranty lines, the link groups, and the
 * open-source notices. Titles of links are in the interface language where the app has them.
 */
object About {
    val SUPPORT_TITLE: String get() = L.aboutSupportTitle
    val SUPPORT_THANKS_TITLE: String get() = L.aboutSupportThanksTitle

    const val LICENCE = "This program is free software: you can redistribute it and/or modify it under the terms of " +
        "the GNU General Public License as published by the Free Software Foundation, either version 3 of the " +
        "License, or (at your option) any later version."
    const val WARRANTY = "This program is distributed in the hope that it will be useful, but WITHOUT ANY WARRANTY; " +
        "without even the implied warranty of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the GNU " +
        "General Public License for more details."

    /** A row that opens [url]. */
    data class Link(val title: String, val detail: String, val url: String)

    /**
     * A run of links under [title]. [note] is a line above them, [tmdbLogo] puts the TMDB mark
     * there, and [support] adds the support buttons.
     */
    data class Group(
        val title: String,
        val links: List<Link>,
        val note: String? = null,
        val tmdbLogo: Boolean = false,
        val support: Boolean = false,
    )

    /** The link groups of the About page; a [supporter] is thanked instead of asked. */
    fun groups(version: String, supporter: Boolean = false): List<Group> {
        val s = L
        return listOf(
            Group(s.aboutProjectGroup, listOf(
                Link(s.aboutCorrespondingSource, s.aboutSourceDetail(version), "https://github.com/example-dev/example-player"),
                Link(s.settingsPrivacy, s.settingsPrivacyComputer, "https://app.example/privacy/"),
                Link(s.settingsLawfulUse, s.settingsLawfulUseDetail, "https://app.example/legal/"),
                Link(s.aboutTranslate, s.aboutTranslateDetail, "https://app.example/translate/"),
            )),
            Group(s.aboutCommunityGroup, listOf(
                Link(s.aboutChannel, "t.me/exampleapp", "https://t.me/exampleapp"),
                Link(s.aboutChat, "t.me/exampleapp_chat", "https://t.me/exampleapp_chat"),
                Link(s.aboutDiscussions, "github.com/example-dev/example-player", "https://github.com/example-dev/example-player/discussions"),
                Link(s.aboutEmail, "support@app.example", "mailto:support@app.example"),
            )),
            Group(if (supporter) SUPPORT_THANKS_TITLE else SUPPORT_TITLE, emptyList(),
                note = if (supporter) s.aboutSupportThanks else s.aboutSupportNote, support = true),
            Group(s.aboutMetadataGroup, listOf(Link("TMDB", "themoviedb.org", "https://www.themoviedb.org/")),
                note = s.aboutTmdbNote, tmdbLogo = true),
            Group(s.onlineAboutGroup, listOf(
                Link("OpenSubtitles", "opensubtitles.com", "https://www.opensubtitles.com/"),
                Link("SubDL", "subdl.com", "https://subdl.com/"),
            ), note = s.aboutSubtitlesNote),
        )
    }

    /** One block of the notices page. */
    sealed interface Block {
        data class Heading(val level: Int, val text: String) : Block
        data class Paragraph(val text: String) : Block
        data class Bullet(val text: String) : Block
    }

    /** The open-source notices: what the app is built on and under which licence. */
    val noticesBody: List<Block> get() = buildList {
        add(Block.Heading(1, L.aboutNoticesTitle))
        add(Block.Paragraph(L.aboutNoticesIntro))
        listOf(
            "Apache License 2.0" to listOf("Kotlin and kotlinx.coroutines (JetBrains)", "Compose Multiplatform and Skiko (JetBrains, Google)",
                "Material icons (Google)", "tdl-coroutines (g000sha256)"),
            "Boost Software License 1.0" to listOf("TDLib (Telegram)"),
            "MIT License" to listOf("Sentry Java SDK (Sentry)", "dbus-java (Hypfvieh)"),
            "Apache License 2.0 or LGPL 2.1" to listOf("Java Native Access"),
            "Public domain" to listOf("JSON in Java (org.json)"),
        ).forEach { (licence, projects) ->
            add(Block.Heading(2, licence))
            projects.forEach { add(Block.Bullet(it)) }
        }
    }
}

/** The TMDB attribution mark, drawn as TMDB's wordmark in its gradient, [size] tall. */
@Composable
fun TmdbMark(size: Dp) {
    val gradient = Brush.horizontalGradient(listOf(Color(0xFF90CEA1), Color(0xFF01B4E4)))
    Text(
        "TMDB",
        Modifier.background(gradient, RoundedCornerShape(size / 4)).padding(horizontal = size / 2, vertical = 1.dp),
        color = Color(0xFF0D253F), fontWeight = FontWeight.Black, fontSize = (size.value * 0.8f).sp,
    )
}
