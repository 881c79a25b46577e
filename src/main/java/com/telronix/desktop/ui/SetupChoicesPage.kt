package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.telronix.data.DeviceForm
import com.telronix.i18n.Messages
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.onboarding.SetupChoicesList
import com.telronix.ui.onboarding.SetupPlace
import com.telronix.ui.onboarding.SetupStep
import kotlinx.coroutines.launch

/**
 * Desktop setup choices: the shared [SetupChoicesList] over the shell's
 * settings. Each choice whose step belongs to a settings category gets that
 * category's title as its place and a jump to the step; the [focusStep] is
 * passed through to the list.
 */
@Composable
fun SetupChoicesContent(
    state: ShellState,
    focusStep: SetupStep?,
    onJump: (SetupStep) -> Unit,
    modifier: Modifier = Modifier,
) {
    val s: Messages = LocalStrings.current
    val scope = rememberCoroutineScope()
    val settings = state.settings

    // The category title is used as the place label of each choice.
    val cogTitles = SettingsCategory.entries.associateWith { titleOf(it) }
    // Gives a place with a jump only when the step has a settings category of its own.
    val placeFor = remember(cogTitles, onJump) {
        { step: SetupStep ->
            val category = SettingsCategory.holding(step)
            // getValue cannot throw here, since cogTitles holds every SettingsCategory entry. A
            // step with no category yields null, so its choice gets no place and no jump.
            category?.let(cogTitles::getValue)?.let { SetupPlace(it) { onJump(step) } }
        }
    }
    // Any failure from replaySetup is caught and dropped. The launch runs in this composable's
    // scope, so it is cancelled if the content leaves composition.
    val replaySetup: () -> Unit = remember(scope, settings) {
        { scope.launch { runCatching { settings.replaySetup() } } }
    }

    SetupChoicesList(
        settings = settings,
        onJump = placeFor,
        onReplaySetup = replaySetup,
        modifier = modifier,
        deviceForm = DeviceForm.Desktop,
        onboardingFocus = focusStep,
    )
}
