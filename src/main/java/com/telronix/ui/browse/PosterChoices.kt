package com.telronix.ui.browse

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.telronix.data.MediaItem
import com.telronix.data.PosterPick
import com.telronix.data.VideoCorrection
import com.telronix.i18n.L
import com.telronix.online.MetaInfo
import com.telronix.online.MetaWords
import com.telronix.online.OnlineMetadata
import com.telronix.online.PosterChoice
import com.telronix.online.TitleQuery
import com.telronix.online.TmdbState
import com.telronix.ui.online.OnlinePicture
import java.io.IOException

/** Where the poster picker's list stands. */
sealed interface PickerLoad {
    data object Loading : PickerLoad
    data class Message(val text: String, val canRetry: Boolean) : PickerLoad
    data class Ready(val choices: List<PosterChoice>) : PickerLoad
}

/** What the picker looks [item] up by: its corrected title, else the one its file name gives. */
fun posterPickerQuery(item: MediaItem, correction: VideoCorrection?): TitleQuery {
    val named = OnlineMetadata.named(item)
    return TitleQuery(correction?.title ?: named.title, named.year, named.episode != null)
}

/** The online matches for [query], loaded again when [attempt] changes (a retry). */
@Composable
fun rememberPosterChoices(query: TitleQuery, attempt: Int): PickerLoad {
    val online = OnlineMetadata.current ?: return PickerLoad.Message(L.metadataOffForPosters, false)
    val settings = online.settings.collectAsState().value
    return produceState<PickerLoad>(PickerLoad.Loading, query, attempt, settings) {
        value = when {
            !settings.enabled -> PickerLoad.Message(L.metadataOffForPosters, false)
            online.tmdbState(settings).let { it == TmdbState.NoKey || it == TmdbState.OwnKeyRefused } ->
                PickerLoad.Message(MetaWords.key(online.tmdbState(settings)), false)
            else -> try {
                PickerLoad.Ready(online.choices(query))
            } catch (_: IOException) {
                PickerLoad.Message(L.searchOffline, true)
            }
        }
    }.value
}

/** "Show · 2019 · EN": what tells one result from another beside its title. */
fun posterChoiceFacts(c: PosterChoice): String = listOfNotNull(
    if (c.show) L.seriesShowLabel else L.posterFilm,
    c.year.takeIf { it > 0 }?.toString(),
    c.metaLanguage?.uppercase()?.takeIf { it.isNotBlank() && it != "XX" },
).joinToString(" · ")

/** Whether [c] is what the file shows now: its picked poster, or the match it is shown with. */
fun isCurrentChoice(c: PosterChoice, shown: MetaInfo?, correction: VideoCorrection?): Boolean {
    correction?.pick?.let { return it.tmdbId == c.tmdbId && it.show == c.show }
    return shown != null && c.bestTitle == shown.title && (c.year == 0 || c.year == shown.year)
}

/** The change that gives files the poster [pick] (none: back to the automatic match) and clears a wrong-match mark. */
fun correctionFor(pick: PosterPick?): (VideoCorrection) -> VideoCorrection = { it.copy(pick = pick, wrongMatch = false) }

/** A result's small poster, 2:3. */
@Composable
fun PosterChoiceThumb(c: PosterChoice, width: Dp) {
    OnlinePicture(c.poster, Modifier.width(width).aspectRatio(2f / 3f).clip(MaterialTheme.shapes.small))
}
