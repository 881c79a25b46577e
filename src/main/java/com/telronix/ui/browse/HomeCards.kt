package com.telronix.ui.browse

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.Thumbnails
import com.telronix.ui.components.rememberCover
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.online.OnlineArt
import com.telronix.ui.theme.Tone

/** Height of the carousel's pills: the play button, the page dots, and the round buttons beside them. */
val HERO_PILL_HEIGHT: Dp = 48.dp

/**
 * A video's picture filling its box: the full thumbnail once TDLib has it, the blurred inline one
 * before, and the chat's cover colour when there is neither. On Home, an online poster goes first.
 */
@Composable
fun VideoArt(item: MediaItem, modifier: Modifier = Modifier, chatTitle: String = "") = OnlineArt(item, modifier) {
    val picture by produceState<ImageBitmap?>(Thumbnails.peekFull(item.thumbnailFileId), item.thumbnailFileId) {
        if (value == null) value = runCatching { Thumbnails.mini(item.miniThumbnail) }.getOrNull()
        runCatching { Thumbnails.full(item.thumbnailFileId) }.getOrNull()?.let { value = it }
    }
    Box(modifier.background(rememberCover(item, chatTitle))) {
        picture?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** A Continue card's art: the video's picture with how far it was watched along the bottom. */
@Composable
fun ContinueCardArt(record: ResumeRecord, item: MediaItem, modifier: Modifier = Modifier) {
    Box(modifier.clip(MaterialTheme.shapes.medium)) {
        VideoArt(item, Modifier.fillMaxSize(), record.chatTitle)
        record.point.fraction?.let { done ->
            LinearProgressIndicator(
                progress = { done },
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp),
                color = Tone.accent,
                trackColor = Tone.surfaceHigh.copy(alpha = 0.6f),
            )
        }
    }
}

/** Shown in place of the Recent row while no chats feed Home. */
@Composable
fun HomeNoneChosenCard(start: Dp, end: Dp) {
    Text(
        LocalStrings.current.homeNoneChosen,
        Modifier.padding(start = start, end = end, top = 8.dp, bottom = 8.dp),
        color = Tone.muted,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** The card Home shows when every row is off, leading to Home settings. */
@Composable
fun HomeOffCard(onOpenHomeSettings: () -> Unit) {
    val s = LocalStrings.current
    MessageCard(s.homeOffTitle, s.homeOffBody, null, s.homeOffOpen, onOpenHomeSettings)
}

/** The card an empty Home shows: how to get a first video in, and a way to Saved Messages. */
@Composable
fun FirstVideoCard(title: String, body: String, more: String, actionLabel: String, onAction: () -> Unit) =
    MessageCard(title, body, more, actionLabel, onAction)

@Composable
private fun MessageCard(title: String, body: String, more: String?, actionLabel: String, onAction: () -> Unit) {
    Column(
        Modifier.widthIn(max = 480.dp).clip(MaterialTheme.shapes.large).background(Tone.surface).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(TmIcons.play, null, Modifier.size(40.dp), tint = Tone.accent)
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(body, color = Tone.textSecondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        more?.let { Text(it, color = Tone.muted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center) }
        Button(onAction, colors = ButtonDefaults.buttonColors(Tone.accent, Tone.onAccent)) { Text(actionLabel) }
    }
}

/** The carousel's page dots on a pill; the current page's dot is wide, and a dot goes to its page. */
@Composable
fun CarouselDots(pages: Int, current: Int, onSelect: (Int) -> Unit) {
    val s = LocalStrings.current
    Row(
        Modifier.height(HERO_PILL_HEIGHT).clip(CircleShape).background(Tone.surfaceHigh.copy(alpha = 0.7f)).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(pages) { page ->
            val on = page == current
            Box(
                Modifier.size(width = if (on) 18.dp else 8.dp, height = 8.dp).clip(CircleShape)
                    .background(if (on) Tone.text else Tone.muted)
                    .clickable(role = Role.Tab, onClickLabel = s.pageOf(page + 1, pages)) { onSelect(page) },
            )
        }
    }
}

/** The carousel's play button: an accent pill with the play mark and [label]. */
@Composable
fun HeroPill(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick,
        modifier.height(HERO_PILL_HEIGHT),
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(Tone.accent, Tone.onAccent),
    ) {
        Icon(TmIcons.play, null, Modifier.size(22.dp))
        Text(label, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleSmall)
    }
}
