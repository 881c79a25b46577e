package com.telronix.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/** First-launch setup — sign in, pick sources, then chat folders — over a blank
 *  desktop screen. */
@Composable
private fun SetupOverlay(state: ShellState) {
    val scope = rememberCoroutineScope()
    // Remembered per scope and state so the folder screen gets the same lambda across
    // recompositions. finishSetup runs in a coroutine tied to this overlay's composition, not on
    // the click itself.
    val finish: () -> Unit = remember(scope, state) { { scope.launch { state.finishSetup() } } }
    CoverWindowControls()
    Surface(modifier = Modifier.fillMaxSize().windowDrag(), color = Tone.background) {
        when (state.setup) {
            SetupStep.TELEGRAM_AUTH -> AuthScreen(
                auth = state.onboarding.auth,
                account = state.account.account,
                onSendPhone = state.onboarding::sendPhone,
                onSendCode = state.onboarding::sendCode,
                onSendPassword = state.onboarding::sendPassword,
                onBack = state.onboarding::back,
                // Past sign-in, the next step is picking sources.
                onDone = { state.setup = SetupStep.XTREAM_SOURCES },
                focusOnEnter = false,
                embedded = true,
                modifier = Modifier.fillMaxSize(),
            )
            SetupStep.XTREAM_SOURCES -> SourcesPicker(
                accounts = state.onboarding.xtreamAccounts,
                onAdd = state.onboarding::setupEditSource,
                onDelete = state.onboarding::deleteYourList,
                // With sources added, move on to folders; with nothing added, open
                // the add-source form instead.
                onDone = {
                    if (state.onboarding.xtreamAccounts.value.isEmpty()) {
                        state.onboarding.setupEditSource()
                    } else {
                        state.setup = SetupStep.CHAT_FOLDERS
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            SetupStep.CHAT_FOLDERS -> SetupFolderChips(
                folders = state.chatFolders.allFolders,
                hidden = state.chatFolders.hiddenIds,
                view = state.chatFolders.view,
                focusOnEnter = false,
                onToggleHidden = state.chatFolders::toggleHidden,
                onToggleTelegram = state.chatFolders::toggleTelegramInView,
                onToggleXtream = state.chatFolders::toggleXtreamInView,
                onSetView = state.chatFolders::setView,
                onClose = {},
                onDone = finish,
                showOnboardingHeader = finish != null,
                modifier = Modifier.fillMaxSize(),
            )
            // Nothing is drawn for DONE, so only the blank background surface and the
            // window-control cover remain while this overlay stays composed.
            SetupStep.DONE -> Unit
        }
    }
}

/** Sync gate over the shell: while the chat list syncs, shows the progress splash;
 *  otherwise shows the Telegram promo beneath the window controls. */
@Composable
private fun ChatsGateOverlay(state: ShellState, chats: ChatListViewModel, waiting: Boolean) {
    CoverWindowControls()
    Surface(modifier = Modifier.fillMaxSize().windowDrag(), color = Tone.background) {
        // The flag comes from the caller. Only the splash reads chats.ready, which decides when it
        // reports chats as done.
        if (waiting) {
            OnboardProgressSplash(
                chatsDone = chats.ready != null,
                onOpenFolders = { folders ->
                    // Right after signing in, pick the Xtream sources first —
                    // chat-folder setup follows.
                    val next = state.afterAuth
                    if (next != null) {
                        // Cleared before starting onboarding, so a second tap on the splash falls
                        // through to the folder branch instead of starting onboarding again.
                        state.afterAuth = null
                        state.startOnboarding(next)
                        // Set after startOnboarding, so the sources step opens with the onboarding
                        // state that call prepared.
                        state.setup = SetupStep.XTREAM_SOURCES
                    } else {
                        // Otherwise, folder setup over the same splash.
                        state.chatsGateFolders = folders
                    }
                },
                onSkipFolders = chats::acknowledgeReadyWithoutFolders,
            )
        } else {
            TelegramPromoScreen()
        }
    }
}
