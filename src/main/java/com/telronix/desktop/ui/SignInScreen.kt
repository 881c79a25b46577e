package com.telronix.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telronix.data.AuthState
import com.telronix.data.SignInMethod
import com.telronix.data.Td
import com.telronix.ui.components.BrandLockup
import com.telronix.ui.components.BrandSize
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.onboarding.holdsFocus
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/**
 * Telegram sign-in, one pane per step of [auth]: the QR code (or the phone number instead), the
 * code Telegram sent, an email address and its code when Telegram asks for one, the cloud
 * password, and a failed step. Every pane talks to [Td] directly; Telegram's answer moves [auth]
 * on, and what it refused is shown under the field. While connecting nothing is drawn here: the
 * shell's loader covers the window.
 */
@Composable
fun SignInScreen(auth: AuthState) {
    // The method choice is no screen of its own: the QR code comes first, as in Telegram's apps,
    // and its pane offers the phone number.
    LaunchedEffect(auth) { if (auth == AuthState.ChooseMethod) Td.chooseSignInMethod(SignInMethod.Qr) }
    Box(Modifier.fillMaxSize().background(Tone.background).windowDrag(), contentAlignment = Alignment.Center) {
        // On a TV each step's pane takes the focus on its first field or button, as setup does, and
        // the arrows move among its controls.
        val first = remember { FocusRequester() }
        // Scrolls in a small window rather than cutting the pane's buttons off.
        key(auth::class) { Column(
            Modifier.widthIn(max = 400.dp).then(if (BigScreen.on) Modifier.focusRequester(first).holdsFocus(first) else Modifier)
                .verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (auth) {
                is AuthState.Qr -> QrPane(auth.link)
                AuthState.WaitPhone -> PhonePane()
                is AuthState.WaitCode -> CodePane(auth)
                AuthState.WaitEmailAddress -> EmailAddressPane()
                is AuthState.WaitEmailCode -> EmailCodePane(auth.pattern)
                is AuthState.WaitPassword -> PasswordPane(auth)
                is AuthState.Failed -> FailedPane(auth.message)
                AuthState.Connecting, AuthState.ChooseMethod, AuthState.Ready -> Unit
            }
        } }
    }
}

@Composable
private fun QrPane(link: String) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    Heading(s.signinQrTitle, s.signinQrSteps)
    val bitmap by produceState<ImageBitmap?>(null, link) { value = runCatching { renderQrBitmap(link) }.getOrNull() }
    Box(Modifier.size(240.dp).clip(RoundedCornerShape(12.dp)).background(Color.White), contentAlignment = Alignment.Center) {
        bitmap?.let { Image(it, s.signinQrTitle, Modifier.fillMaxSize()) } ?: CircularProgressIndicator(color = Tone.accent)
    }
    Button(onClick = { scope.launch { choosePhoneSignIn() } }, Modifier.fillMaxWidth()) { Text(s.signinByPhone) }
    TextButton(onClick = { scope.launch { refreshQrPlate() } }) { Text(s.signinNewQr) }
}

@Composable
private fun PhonePane() {
    val s = LocalStrings.current
    val phone = remember { mutableStateOf("") }
    val step = rememberStep()
    Heading(s.signinPhoneTitle, s.signinPhoneText)
    Field(phone, s.signinPhoneLabel, step, KeyboardType.Phone) { Td.submitPhone(phone.value.trim()) }
    StepButton(s.signinNext, step) { Td.submitPhone(phone.value.trim()) }
    TextButton(onClick = { step.run { refreshQrPhone(); "" } }) { Text(s.signinByQr) }
}

@Composable
private fun CodePane(auth: AuthState.WaitCode) {
    val s = LocalStrings.current
    val code = remember { mutableStateOf("") }
    val step = rememberStep()
    Heading(s.signinCodeTitle, if (auth.bySms) s.signinCodeBySms(auth.phone) else s.signinCodeInApp(auth.phone))
    Field(code, s.signinCodeLabel, step, KeyboardType.Number) { submitCodePane(code) }
    // A code of the announced length is sent as soon as it is typed in full.
    LaunchedEffect(code.value) {
        if (auth.length > 0 && code.value.trim().length == auth.length) step.run { submitCodePane(code) }
    }
    StepButton(s.signinNext, step) { submitCodePane(code) }
    TextButton(onClick = { step.run { resendCodeForCodePane() } }) { Text(s.signinResend) }
    TextButton(onClick = { step.run { restartSignInFromCodePane(); "" } }) { Text(s.signinOtherNumber) }
}

@Composable
private fun EmailAddressPane() {
    val s = LocalStrings.current
    val address = remember { mutableStateOf("") }
    val step = rememberStep()
    Heading(s.signinEmailTitle, s.signinEmailText)
    Field(address, s.signinEmailLabel, step, KeyboardType.Email) { submitEmailAddressPane(address) }
    StepButton(s.signinNext, step) { submitEmailAddressPane(address) }
    TextButton(onClick = { step.run { restartSignInFromEmailAddressPane(); "" } }) { Text(s.signinStartOver) }
}

@Composable
private fun EmailCodePane(pattern: String) {
    val s = LocalStrings.current
    val code = remember { mutableStateOf("") }
    val step = rememberStep()
    Heading(s.signinCodeTitle, s.signinEmailCodeText(pattern))
    Field(code, s.signinCodeLabel, step, KeyboardType.Number) { submitEmailCodePane(code) }
    StepButton(s.signinNext, step) { submitEmailCodePane(code) }
    TextButton(onClick = { step.run { resendCodeForEmailCodePane() } }) { Text(s.signinResend) }
    TextButton(onClick = { step.run { resetEmailAddressFromEmailCodePane() } }) { Text(s.signinOtherEmail) }
    TextButton(onClick = { step.run { restartSignInFromEmailCodePane(); "" } }) { Text(s.signinStartOver) }
}

@Composable
private fun PasswordPane(auth: AuthState.WaitPassword) {
    val s = LocalStrings.current
    val password = remember { mutableStateOf("") }
    val step = rememberStep()
    Heading(s.signinPasswordTitle, if (auth.hint.isBlank()) s.signinPasswordText else s.signinPasswordHint(auth.hint))
    Field(password, s.signinPasswordLabel, step, KeyboardType.Password, secret = true) { Td.submitPassword(password.value) }
    StepButton(s.signinNext, step) { Td.submitPassword(password.value) }
    // Recovery goes by email, so it is offered only when the account has a recovery address.
    if (auth.hasRecoveryEmail) TextButton(onClick = { step.run { forgotPasswordFromPasswordPane() } }) { Text(s.signinForgotPassword) }
}

@Composable
private fun FailedPane(message: String) {
    val s = LocalStrings.current
    val step = rememberStep()
    Heading(s.signinFailedTitle, message)
    StepButton(s.commonTryAgain, step, showError = true) { restartSignInFromFailedPane(); "" }
}

/**
 * One request to Telegram at a time from a pane: [busy] while it runs, and what Telegram
 * refused in [error] ("" when it took the step).
 */
private class SignInStep(private val launch: (suspend () -> Unit) -> Unit) {
    var busy by mutableStateOf(false)
    var error by mutableStateOf("")

    fun run(request: suspend () -> String) {
        if (busy) return
        busy = true
        error = ""
        launch {
            try {
                error = request()
            } finally {
                busy = false
            }
        }
    }
}

@Composable
private fun rememberStep(): SignInStep {
    val scope = rememberCoroutineScope()
    return remember { SignInStep { block -> scope.launch { block() } } }
}

@Composable
private fun Heading(title: String, text: String) {
    BrandLockup(BrandSize.Md, tagline = false)
    Text(title, color = Tone.text, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
    Text(text, color = Tone.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
}

/** The pane's one field; Enter sends it. Takes the focus when the pane opens. */
@Composable
private fun Field(
    value: MutableState<String>,
    label: String,
    step: SignInStep,
    type: KeyboardType,
    secret: Boolean = false,
    submit: suspend () -> String,
) {
    val focus = remember { FocusRequester() }
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        enabled = !step.busy,
        isError = step.error.isNotEmpty(),
        supportingText = step.error.takeIf { it.isNotEmpty() }?.let { { Text(it, color = Tone.danger) } },
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { step.run(submit) }),
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
    )
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

@Composable
private fun StepButton(label: String, step: SignInStep, showError: Boolean = false, request: suspend () -> String) {
    Button(onClick = { step.run(request) }, enabled = !step.busy, modifier = Modifier.fillMaxWidth()) {
        if (step.busy) CircularProgressIndicator(Modifier.size(18.dp), color = Tone.onAccent, strokeWidth = 2.dp) else Text(label)
    }
    // A pane without a field (the failed one) has the error under its button instead.
    if (showError && step.error.isNotEmpty()) Text(step.error, color = Tone.danger, style = MaterialTheme.typography.bodySmall)
}
