/*
 * Renders the About screen in Compose. It shows a sub-page title with a back button, then either
 * the links view or the notices view, chosen by AboutView. The links view reads its groups from
 * About.groups and turns each group into a header, an optional logo or note, support buttons and
 * link rows, with icons picked by iconFor. The notices view draws About.noticesBody block by block
 * inside a selectable column. Strings come from LocalStrings, so the extension helpers can only be
 * called during composition.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.telronix.desktop.os.OpenExternal
import com.telronix.i18n.L
import com.telronix.ui.about.About
import com.telronix.ui.about.TmdbMark
import com.telronix.ui.components.BrandLockup
import com.telronix.ui.components.BrandSize
import com.telronix.ui.components.settingsDividerStart
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * Notices gets its own title, and every other view shares the settings About title.
 */
@Composable
fun AboutView.title(): String {
    val s = LocalStrings.current;
    return if (this == AboutView.Notices) s.aboutNoticesTitle else s.settingsAbout
}

/**
 * From Notices the back action leads to About, and from any other view it leads to Settings.
 */
@Composable
fun AboutView.backLabel(): String {
    val s = LocalStrings.current;
    return if (this == AboutView.Notices) s.aboutBackToAbout else s.aboutBackToSettings
}

@Composable
fun SubPageTitle(title: String, backLabel: String, onBack: () -> Unit) = Row(
    Modifier.padding(bottom = 4.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The same interaction source goes to both the button and keyboardRing, so the ring tracks
    // this button's own focus and press state.
    val backInteractions = remember { MutableInteractionSource() };
    // The tooltip shows the back label together with an Esc hint.
    BarTooltip(backLabel, "Esc", true) {
        IconButton(
            onBack, Modifier.keyboardRing(backInteractions, CircleShape), interactionSource = backInteractions
        ) { Icon(TmIcons.arrowBack, backLabel) }
    }
    Text(title, color = Tone.text, style = MaterialTheme.typography.headlineSmall)
}

/**
 * Picks the view to draw. onRead is used only by the links view, where it backs the Notices row.
 */
@Composable
fun AboutContent(view: AboutView, version: String, supporter: Boolean, onRead: () -> Unit) =
    when (view) {
        AboutView.Links -> Links(version, supporter, onRead)
        AboutView.Notices -> Notices()
    }

@Composable
fun AboutPage(version: String, supporter: Boolean = false, onBack: () -> Unit) = Column(
    Modifier
        .padding(horizontal = 24.dp, vertical = 16.dp)
        .widthIn(max = 760.dp),
) {
    // The title, back label and content are all fixed to Links, and onRead is an empty lambda, so
    // this page never switches to Notices by itself.
    SubPageTitle(AboutView.Links.title(), AboutView.Links.backLabel(), onBack)
    AboutContent(AboutView.Links, version, supporter) {}
}

@Composable
private fun Links(version: String, supporter: Boolean, onRead: () -> Unit) {
    val s = LocalStrings.current;
    // Popup flag that the Show QR row sets and the popup's dismiss callback clears. It starts
    // false again whenever Links re-enters composition.
    var supporting by remember { mutableStateOf(false) };
    if (supporting) SupportPopup("about") { supporting = false };
    Column(
        Modifier.padding(start = SETTING_INSET, top = 12.dp, end = SETTING_INSET, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BrandLockup(size = BrandSize.Large)
        Spacer(Modifier.size(4.dp));
        val versionSrc = remember { MutableInteractionSource() };
        // indication = null keeps the version line free of a click ripple, while each tap still
        // reaches DevOptions.tap.
        Text(s.settingsVersion + " " + version, Modifier.clickable(
            interactionSource = versionSrc, indication = null, onClick = DevOptions::tap,
        ), color = Tone.text, style = MaterialTheme.typography.titleMedium)
        Text(About.LICENCE, color = Tone.muted, style = MaterialTheme.typography.bodyMedium)
        Text(About.WARRANTY, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
    }
    SettingsColumn(Modifier.padding(vertical = 4.dp), dividerStart = settingsDividerStart) {
        // The groups are rebuilt from version and supporter on each recomposition. Index 0 decides
        // which group carries the Notices row.
        val groups = About.groups(version, supporter = supporter);
        groups.forEachIndexed { index, group ->
            Group(group.title)
            // The blurb column is drawn only when there is a logo or a note, so a group with
            // neither adds no empty padding.
            if (group.tmdbLogo || group.note != null) Column(
                Modifier.padding(
                    start = SETTING_INSET, top = 4.dp, end = SETTING_INSET, bottom = 8.dp
                ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (group.tmdbLogo) TmdbMark(size = 16.dp)
                group.note?.let { Text(it, color = Tone.muted, style = MaterialTheme.typography.bodySmall) }
            }
            // The Support rows follow the group's blurb: the buttons sit under the note.
            if (group.support) Row(
                Modifier.padding(start = SETTING_INSET, end = SETTING_INSET, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both support buttons open an external page in the browser through OpenExternal.
                CoffeeButton { OpenExternal.browse("https://buymeacoffee.com/example-dev") }
                OutlinedButton(onClick = { OpenExternal.browse("https://github.com/sponsors/example-dev") }) {
                    Text(s.supportSponsorGithub)
                }
            }
            // The first group also carries the Notices row.
            if (index == 0) Action(
                s.aboutNoticesTitle, s.aboutNoticesDetail, TmIcons.list, onClick = onRead
            )
            // Opens the support popup with the QR.
            if (group.support) Action(
                s.aboutShowQr, s.aboutShowQrDetail, TmIcons.favorite,
            ) { supporting = true }
            // Each link row opens its URL externally. The privacy row's detail is swapped for a
            // local string, and the icon comes from iconFor.
            group.links.forEach { link ->
                Action(
                    link.title,
                    // The privacy row takes its detail from the local strings.
                    if (link.url == "https://app.example/privacy/") s.settingsPrivacyComputer
                    else link.detail,
                    iconFor(link, group),
                    end = RowEnd.External,
                ) { OpenExternal.browse(link.url) }
            }
        }
    }
}

/**
 * The row's icon follows what the row opens, else the group it sits in.
 */
private fun iconFor(link: About.Link, group: About.Group): ImageVector = when {
    // Branches are tried top to bottom and the first match wins: exact URLs, then URL shapes, then
    // group flags, then titles. For example, a mailto link inside a support group gets the email
    // icon, not favorite.
    link.url == "https://github.com/example-dev/example-player" -> TmIcons.folderOpen
    link.url == "https://app.example/privacy/" -> TmIcons.lock
    link.url == "https://app.example/legal/" -> TmIcons.gavel
    link.url.startsWith("mailto:") -> TmIcons.email
    link.url.endsWith("/discussions") -> TmIcons.chatsMany
    // This check must come before the generic t.me test below, which would otherwise catch these
    // links as well.
    link.url.contains("t.me/exampleapp") -> TmIcons.channel
    link.url.contains("t.me/") -> TmIcons.group
    link.url == "https://app.example/translate/" -> TmIcons.language
    // The group-based cases apply only to links whose URL matched nothing above.
    group.support -> TmIcons.favorite
    group.tmdbLogo -> TmIcons.image
    group.title == L.onlineAboutGroup -> TmIcons.subtitles
    link.title == L.aboutCorrespondingSource -> TmIcons.archive
    else -> TmIcons.info
}

/**
 * SelectionContainer lets readers select and copy the notice text.
 */
@Composable
private fun Notices() = SelectionContainer {
    Column(
        Modifier.padding(start = SETTING_INSET, top = 8.dp, end = SETTING_INSET, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A level 1 heading uses the text colour with no top gap. Level 2 uses the accent colour
        // with titleMedium, and level 3 and deeper use the accent colour with titleSmall, each
        // with a 12 dp gap above.
        About.noticesBody.forEach { block ->
            when (block) {
                is About.Block.Heading -> Text(
                    block.text,
                    color = if (block.level == 1) Tone.text else Tone.accent,
                    style = if (block.level <= 2) MaterialTheme.typography.titleMedium
                    else MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = if (block.level == 1) 0.dp else 12.dp),
                )

                is About.Block.Paragraph -> Text(
                    block.text, color = Tone.text, style = MaterialTheme.typography.bodyMedium
                )

                is About.Block.Bullet -> Row {
                    // A bullet is a muted dot, then a 10 dp gap, then the text in body style.
                    Text("•", color = Tone.muted, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.size(10.dp))
                    Text(block.text, color = Tone.text, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
