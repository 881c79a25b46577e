/*
 * Renders one toggle row per notification kind on the settings page. Rows are built as (notice,
 * title, detail) triples, and the update and support rows are added only when those features are
 * enabled. Each row reads its on state from a settings flow, starting from the notice's default.
 * Changes are written in a coroutine that seeds notices once before setting the chosen one.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.telronix.data.Notice
import com.telronix.data.SupportReminder
import com.telronix.data.Updates
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import kotlinx.coroutines.launch

@Composable
fun NotificationRows(state: ShellState) {
    val strings = LocalStrings.current
    val settings = state.settings
    val scope = rememberCoroutineScope()
    // A fresh Counters value is used until the flow emits, so the support row's first visibility
    // follows that default.
    val supportCounters by settings.supportCounters.collectAsState(SupportReminder.Counters())
    val rows = buildList {
        add(Triple(Notice.Downloads, strings.settingsAlertDownloads, strings.settingsAlertDownloadsDetail))
        add(Triple(Notice.NewEpisodes, strings.settingsAlertEpisodes, strings.settingsAlertEpisodesDetailDesktop))
        add(Triple(Notice.NewVideos, strings.settingsNewVideos, strings.settingsNewVideosDetailDesktop))
        add(Triple(Notice.MissingPieces, strings.settingsAlertPieces, strings.settingsAlertPiecesDetail))
        if (Updates.enabled) add(Triple(Notice.UpdateReady, strings.settingsAlertUpdate, strings.settingsAlertUpdateDetailDesktop))
        // the support reminder row is hidden once its reminders have run their course
        if (SupportReminder.enabled && !supportCounters.finished) {
            add(Triple(Notice.Support, strings.settingsSponsorReminders, strings.settingsSponsorRemindersDetail))
        }
    }
    // Conditional rows come last, so dropping one never shifts the positional state of earlier
    // rows.
    for ((notice, title, detail) in rows) {
        val on by settings.noticeOn(notice).collectAsState(initial = notice.defaultOn)
        // Keyed on scope, settings and notice, so the same lambda survives recompositions caused
        // by the on value changing.
        val toggle = remember(scope, settings, notice) {
            { next: Boolean ->
                scope.launch {
                    // The one-time seeding is awaited first, so the user's choice is written after
                    // it.
                    settings.seedNoticesOnce(emptySet())
                    settings.setNoticeOn(notice, next)
                }
                // Returns Unit rather than the launched Job, matching the Boolean-to-Unit callback
                // type.
                Unit
            }
        }
        Toggle(title, detail, on, icon = TmIcons.bell, onChange = toggle)
    }
}
