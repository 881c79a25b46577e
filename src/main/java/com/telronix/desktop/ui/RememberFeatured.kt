package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState

import com.telronix.data.FeaturedPick
import com.telronix.data.HomeFeatured
import com.telronix.data.HomeRow
import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.online.OnlineMetadata
import com.telronix.ui.online.completeFeatured

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

/**
 * The featured picks for the home carousel. Recent imports and in-flight
 * resume items are taken as candidates, completed through online metadata,
 * and the final list is built on the IO dispatcher. Returns null while the
 * picks are still being decided.
 */
@Composable
fun rememberFeatured(
    recent: HomeRow.Recent?,
    resume: HomeRow.Continue?,
    art: Map<String, MediaItem>
): List<FeaturedPick>? {
    val svc = OnlineMetadata.current
    // No service counts as disabled.
    val enabled = svc?.settings?.collectAsState()?.value?.enabled ?: false
    // Pure derivation (no network): up to 10 recent picks and up to 5 eligible
    // in-flight resume items.
    val recentPairs = remember(recent) {
        recent?.takeIf { it.loaded }?.let { HomeFeatured.pick(it.entries, 10) }
    }
    // Records with no entry in art under their progress key are dropped.
    val inFlight = remember(resume, art) {
        resume?.records.orEmpty()
            .mapNotNull { art[SettingsStore.progressKey(it.chatId, it.messageId)] }
    }
    val resumePairs = remember(inFlight) {
        inFlight.asSequence()
            .map { toFeaturedPick(it) }
            .filter(HomeFeatured::eligible)
            .take(5)
            .toList()
    }
    // Keys of the resume candidates; used as an effect key so an equal but
    // rebuilt candidate list doesn't restart the effect.
    val resumeKeys = remember(resumePairs) { resumePairs.map { it.key } }
    // Read inside the effect so it sees the current resume candidates without
    // restarting on each change.
    val latestResumePairs by rememberUpdatedState(resumePairs)
    // null = loading; non-null = the decided items.
    var decided by remember { mutableStateOf<List<FeaturedPick>?>(null) }
    // Restarts only when the recent picks, the resume keys, the service or the enabled flag
    // change.
    LaunchedEffect(recentPairs, resumeKeys, svc, enabled) {
        // Read once, so the whole pass works from one snapshot of the resume candidates even if
        // they change meanwhile.
        val liveResume = latestResumePairs
        if (!enabled) { decided = emptyList(); return@LaunchedEffect }
        // Stay loading until the recent row has loaded.
        if (recent != null && recentPairs == null) { decided = null; return@LaunchedEffect }
        // With no recent row at all, only resume candidates are used.
        val recentNow = recentPairs.orEmpty()
        // Resume candidates don't depend on `recent`, so combine them with
        // whatever recent picks are available, deduplicated by key.
        val combined = (recentNow + liveResume).distinctBy { it.key }
        if (combined.isEmpty()) { decided = emptyList(); return@LaunchedEffect }

        // One status pass over all candidates; a failure counts as none completed.
        val all = combined
        // Cancellation is rethrown so a restarted or disposed effect stops here instead of
        // recording an empty completed set.
        val completed = try { completeFeatured(all, this, all.size) } catch (ce: CancellationException) { throw ce } catch (e: Exception) { emptySet() }
        decided = withContext(Dispatchers.IO) { pickFeatured(recentPairs, liveResume, completed) }
    }
    // Checks enabled directly because decided may still hold an earlier list until the effect
    // reruns after a switch to disabled.
    return when {
        // Disabled: nothing is shown.
        !enabled -> emptyList()
        // Otherwise null while loading, or the decided items.
        else -> decided
    }
}
