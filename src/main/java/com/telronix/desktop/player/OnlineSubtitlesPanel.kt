package com.telronix.desktop.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.desktop.os.OpenExternal
import com.telronix.online.OnlineSubtitles
import com.telronix.online.OnlineWords
import com.telronix.online.SearchResult
import com.telronix.online.SubtitleHit
import com.telronix.online.SubtitleNotice
import com.telronix.online.SubtitleProvider
import com.telronix.online.SubtitleTarget
import com.telronix.ui.components.SlowAnswer
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/**
 * The online subtitle overlay: searches for [target], lists the hits and downloads the one the
 * user picks. [onLoaded] receives the downloaded file; [onClose] closes the panel.
 */
@Composable
fun BoxScope.OnlineSubtitlesPanel(
    target: suspend () -> SubtitleTarget?,
    onLoaded: (File, title: String) -> Unit,
    onClose: () -> Unit,
    /** Lets the user pick a file manually; offered when an Msone search finds nothing. */
    onPickFile: () -> Unit = {},
    /** Search Msone instead of the regular subtitle provider. */
    msone: Boolean = false,
    /**
     * Results to show right away without searching; a retry replaces them with a fresh search.
     * Null = search first.
     */
    preset: SearchResult? = null,
) {
    val s = localStrings.current
    // Without an online backend there is nothing to show.
    val searcher = OnlineSubtitles.current ?: return
    val scope = rememberCoroutineScope()

    // Null = still searching, else the list to show.
    var result by remember { mutableStateOf<SearchResult?>(preset) }
    // A notice set by a download; it takes precedence over the search result's own notice.
    var error by remember { mutableStateOf<SubtitleNotice?>(null) }
    // The target of the last search, used by downloads.
    var lastTarget by remember { mutableStateOf<SubtitleTarget?>(null) }
    // Bumped to run the search again.
    var retry by remember { mutableIntStateOf(0) }
    // The hit being downloaded; every row is blocked while it is set.
    var downloading by remember { mutableStateOf<SubtitleHit?>(null) }
    // One-shot: refresh the Msone status before the next search.
    var forceDownload by remember { mutableStateOf(false) }

    // Keyed on retry alone, so a new target or msone value does not restart the search. Bumping
    // retry cancels a search still in flight and starts a fresh one.
    LaunchedEffect(retry) {
        // A preset is shown as-is until the user retries.
        if (preset != null && retry == 0) return@LaunchedEffect
        // Clearing both brings the spinner back and drops a stale download notice, which would
        // otherwise hide the new result's own notice.
        result = null
        error = null
        val query = target()
        // Stored before searching so a download started from these hits uses the same target. A
        // null target is stored too.
        lastTarget = query
        // Runs before searchMsone so the search sees the refreshed status. The flag is set only by
        // the "check again" button, and the next line clears it so later retries skip the refresh.
        if (msone && forceDownload) searcher.msoneStatus(true)
        forceDownload = false
        val hits = when {
            // No target gives an empty list with no notice, so the panel shows its "no results"
            // text.
            query == null -> SearchResult(emptyList())
            msone -> searcher.searchMsone(query)
            else -> searcher.search(query)
        }
        result = hits
    }

    // A translucent card pinned to the top-right corner.
    Surface(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 72.dp, end = 16.dp)
            .width(460.dp)
            .heightIn(max = 560.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xE61C1C1E),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (msone) s.msoneTitle else s.onlineResultsTitle,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                OverlayButton(TmIcons.close, s.commonClose, onClick = onClose, size = 32)
            }
            Spacer(Modifier.height(8.dp))

            // Copied to a local so the null check below smart-casts.
            val current = result
            if (current == null) {
                // Spinner while the search runs; if it takes long, a slow-answer message and a
                // "Try again" show up. [retry] keys the reset so a retry starts the wait over.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        if (msone) s.msoneSearching else s.onlineSearching,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 14.sp,
                    )
                }
                // Keyed on retry, so each retry hides the slow-answer row again until a new
                // deadline passes.
                var slow by remember(retry) { mutableStateOf(false) }
                // This effect only lives while the spinner branch is composed. When a result
                // arrives the branch leaves composition and the timer is cancelled.
                LaunchedEffect(retry) {
                    delay(SlowAnswer.DEADLINE_MS)
                    slow = true
                }
                if (slow) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        SlowAnswer.MESSAGE,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 13.sp,
                    )
                    // The same bump restarts the search effect above and cancels the search that
                    // was taking too long.
                    TextButton(onClick = { retry++ }) { Text(s.commonTryAgain) }
                }
                // While searching, neither the notice, the recovery row nor the list is drawn.
                return@Column
            }

            // A download notice wins over the search's own notice.
            val notice = error ?: current.notice
            if (notice != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x33FFFFFF))
                        .padding(10.dp),
                ) {
                    Text(OnlineWords.notice(notice), color = Color.White, fontSize = 13.sp)
                    OnlineWords.message(notice)?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // Shown only without a notice, since the notice already explains the empty list.
            if (current.hits.isEmpty() && notice == null) {
                Text(
                    if (msone) s.msoneNoResults else s.onlineNoResults,
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 14.sp,
                )
            }

            // Recovery row: Msone switched off gets a "check again" that refreshes the status and
            // searches again; transient failures get a plain "Try again". An empty Msone search
            // also offers picking a file by hand.
            Row {
                // Notices not listed here get no retry button.
                when (notice) {
                    is SubtitleNotice.MsoneOff -> TextButton(onClick = {
                        forceDownload = true
                        retry++
                    }) { Text(s.msoneCheckAgain) }
                    SubtitleNotice.Offline, SubtitleNotice.Busy, SubtitleNotice.MsoneBusy ->
                        TextButton(onClick = { retry++ }) { Text(s.commonTryAgain) }
                    else -> Unit
                }
                // Offered whenever an Msone search is empty, with or without a notice.
                if (msone && current.hits.isEmpty()) {
                    TextButton(onClick = onPickFile) { Text(s.msonePickFile) }
                }
            }

            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                for (hit in current.hits) {
                    // One download at a time; hits the backend blocks stay disabled as well.
                    val hitEnabled = searcher.blockedFor(hit) == null && downloading == null
                    // lastTarget, error and downloading are not keys. The lambda reads and writes
                    // those states when it runs, so it always uses the current target.
                    val download: () -> Unit = remember(hit, scope, searcher, onLoaded, onClose) {
                        {
                            // Set before launching, so the rows disable on the next frame without
                            // waiting for the coroutine to start.
                            downloading = hit
                            // The scope belongs to this composable, so closing the panel cancels a
                            // download still running.
                            scope.launch {
                                downloadSubtitle(searcher, hit, onLoaded, onClose, lastTarget, { error = it }, { downloading = it })
                            }
                        }
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = hitEnabled, onClick = download)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    ) {
                        // A blocked entry is drawn dimmer.
                        val contentAlpha = if (searcher.blockedFor(hit) == null) 1f else 0.4f
                        // Title: the release name, or the file name when the release is blank.
                        Text(
                            hit.release.ifBlank { hit.fileName },
                            color = Color.White.copy(alpha = contentAlpha),
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // Detail line: download progress for the hit in flight, otherwise its details.
                        Text(
                            if (downloading == hit) s.onlineDownloading else OnlineWords.hitDetail(hit),
                            color = Color.White.copy(alpha = 0.6f * contentAlpha),
                            fontSize = 12.sp,
                            maxLines = 2,
                        )
                        // Only Msone hits get a link row, and only when at least one URL is
                        // present, so no empty row is drawn. Each button below appears only if its
                        // own URL is non-empty.
                        if (hit.provider == SubtitleProvider.Msone && (hit.pageUrl.isNotEmpty() || hit.translatorUrl.isNotEmpty())) {
                            Row {
                                if (hit.pageUrl.isNotEmpty()) {
                                    TextButton(onClick = { OpenExternal.browse(hit.pageUrl) }) {
                                        Text(s.msoneReleasePage, fontSize = 12.sp)
                                    }
                                }
                                if (hit.translatorUrl.isNotEmpty()) {
                                    TextButton(onClick = { OpenExternal.browse(hit.translatorUrl) }) {
                                        Text(s.msoneTranslator(hit.translator), fontSize = 12.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
