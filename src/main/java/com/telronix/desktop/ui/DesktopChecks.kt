package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.telronix.data.ChatGate
import com.telronix.data.EpisodeAlerts
import com.telronix.data.MediaItem
import com.telronix.data.NewVideoAlerts
import com.telronix.data.Notice
import com.telronix.data.PieceAlerts
import com.telronix.data.StorageAlerts
import com.telronix.data.SupportReminder
import com.telronix.data.Td
import com.telronix.data.UpdateAlerts
import com.telronix.data.Updates
import com.telronix.desktop.DesktopPaths
import com.telronix.desktop.os.DesktopNotices
import com.telronix.desktop.os.DesktopTransferNotifier
import com.telronix.desktop.os.NoticeButton
import com.telronix.desktop.os.OpenExternal
import com.telronix.i18n.L
import com.telronix.platform.Background
import com.telronix.platform.Logger
import java.awt.EventQueue
import java.awt.KeyboardFocusManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "DesktopChecks"

/**
 * The desktop's periodic checks, running for as long as this composable stays
 * in composition: new videos, new episodes and missing pieces, storage space,
 * updates, and the support reminder. Native notices are posted only while the
 * window isn't focused. Clicking a notice raises the window and opens what it
 * points to.
 */
@Composable
fun DesktopChecks(state: ShellState) {
    // Keyed on state, so a new ShellState restarts the loop; leaving composition cancels it. A
    // failed round is only logged, and the loop waits and tries again.
    LaunchedEffect(state) {
        delay(FIRST_AFTER_MS)
        while (true) {
            try {
                checkOnce(state)
            } catch (t: Throwable) {
                Logger.w(TAG, "check failed: ${t.message}")
            }
            delay(EVERY_MS)
        }
    }
}

private suspend fun checkOnce(state: ShellState) = withContext(Dispatchers.IO) {
    val settings = state.settings
    val notices = DesktopTransferNotifier.notices
    // Non-null only while one of this app's windows is active. This is read once per round and
    // gates every native notice below.
    val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow != null

    // ① Telegram-backed notices — only when one of them is on and the session
    // comes online within the wait.
    val wantNewVideos = settings.noticeOnNow(Notice.NewVideos)
    val wantEpisodes = settings.noticeOnNow(Notice.NewEpisodes)
    val wantPieces = settings.noticeOnNow(Notice.MissingPieces)
    if (wantNewVideos || wantEpisodes || wantPieces) {
        // On timeout this yields null, and all three Telegram checks are skipped until the next
        // round.
        val session = withTimeoutOrNull(CONNECT_WAIT_MS) { Td.awaitConnectedSession() }
        if (session != null) {
            val browse = ChatGate.awaitBrowsing()
            if (wantNewVideos) {
                val nv = NewVideoAlerts.check(session.client, settings, browse)
                if (nv != null && !focused) notices?.notice(nv.title, nv.body) { openChat(state, nv.chatId) }
            }
            if (wantEpisodes) {
                val ep = EpisodeAlerts.check(session.client, settings, state.watched, browse)
                if (ep != null && !focused) {
                    notices?.notice(
                        ep.title, ep.body, { openChat(state, ep.chatId) },
                        ep.play?.let { listOf(NoticeButton(L.commonPlay) { playFromNotice(state, it, ep.chatTitle) }) }
                            .orEmpty(),
                    )
                }
            }
            if (wantPieces) {
                val pc = PieceAlerts.check(session.client, settings, browse, System.currentTimeMillis())
                // Each missing piece gets its own notice. An empty list posts nothing.
                if (!focused) notices?.let { out ->
                    pc.forEach { p ->
                        out.notice(
                            p.title, p.body, { openChat(state, p.play?.chatId) },
                            p.play?.let { listOf(NoticeButton(L.commonPlay) { playFromNotice(state, it, p.chatTitle) }) }
                                .orEmpty(),
                        )
                    }
                }
            }
        }
    }

    // ② Storage — disk-only, so it runs even without a Telegram session.
    if (notices != null && !focused) {
        StorageAlerts.check(settings, DesktopPaths.disk(), System.currentTimeMillis())?.let { (title, body) ->
            notices.notice(
                title, body, { openFreeUp(state) },
                listOf(NoticeButton(L.downloadsFreeUpSpace) { openFreeUp(state) }),
            )
        }
    }

    // ③ Update — once per version, recorded before the notice is posted.
    if (notices != null && settings.noticeOnNow(Notice.UpdateReady)) {
        UpdateAlerts.due(
            Updates.state.value,
            settings.updateAlertedNow(),
            settings.updatePrefs.skippedVersion(),
            true,
            focused,
        )?.let { release ->
            settings.setUpdateAlerted(release.version)
            val (title, body) = UpdateAlerts.words(release)
            // Clicking the update notice raises the window.
            notices.notice(title, body, { DesktopTransferNotifier.raise() })
        }
    }

    // ④ Support nudge — only while the window isn't focused.
    if (focused || notices == null) return@withContext
    SupportReminder.claimNudgeRung(settings, System.currentTimeMillis())?.let { rung ->
        askForSupport(state, notices, rung)
    }
}

/** Posts the support notice for [rung], with wording and buttons chosen by the
 *  rung and the support counters. */
private suspend fun askForSupport(
    state: ShellState,
    notices: DesktopNotices,
    rung: SupportReminder.NudgeRung,
) {
    val c = state.settings.supportCountersNow()
    // The Star rung drops the coffee button and offers only the star option, if allowed, plus "not
    // now".
    val star = rung == SupportReminder.NudgeRung.Star
    val buttons = buildList {
        if (!star) add(NoticeButton(L.supportBuyCoffee) {
            OpenExternal.browse("https://buymeacoffee.com/example-dev")
        })
        if (SupportReminder.offersStar(c, rung)) add(NoticeButton(L.supportStarGithub) {
            OpenExternal.browse("https://github.com/example-user/TelroNix")
            // Button handlers aren't suspending, so the record is launched separately and any
            // failure in it is ignored.
            Background.scope.launch { runCatching { state.settings.markSupportStarred() } }
        })
        // This button does nothing beyond dismissing the notice.
        add(NoticeButton(L.notifyActionNotNow) { })
    }
    notices.notice(
        if (star) L.notifyStarTitle else L.notifySponsorTitle,
        if (star) L.notifyStarBody else L.notifySponsorBody,
        { // Any non-button activation raises the window and opens the in-app nudge.
            DesktopTransferNotifier.raise()
            SupportReminder.requestOpen()
        },
        buttons,
    )
}

/**
 * 45 × 60,000 = 2,700,000 ms between rounds. The first round comes after 180,000 ms (3 minutes).
 */
private const val EVERY_MS = 45 * 60_000L
private const val FIRST_AFTER_MS = 3 * 60_000L
/** Don't wait longer than this for the engine to come online. */
private const val CONNECT_WAIT_MS = 60_000L

private fun openChat(state: ShellState, chatId: Long?) {
    DesktopTransferNotifier.raise()
    // Notice callbacks may arrive off the AWT thread, so UI state is changed on the event queue
    // after the window is raised.
    EventQueue.invokeLater {
        // A null or unknown chat id still lands on the Chats list.
        val chat = chatId?.let { state.chatOf(it) }
        state.go(Destination.Chats)
        if (chat != null) state.openChat(chat)
    }
}

private fun playFromNotice(state: ShellState, item: MediaItem, chatTitle: String) {
    DesktopTransferNotifier.raise()
    EventQueue.invokeLater {
        // A blank title is not recorded.
        if (chatTitle.isNotBlank()) state.noteChatTitle(item.chatId, chatTitle)
        state.openPlayer(item, false)
    }
}

private fun openFreeUp(state: ShellState) {
    DesktopTransferNotifier.raise()
    EventQueue.invokeLater {
        state.go(Destination.Downloads)
        state.downloadsOpenFreeUp = true
    }
}
