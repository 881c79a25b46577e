package com.telronix.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.AuthState
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.data.errorMessage
import com.telronix.data.valueOrNull
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.onboarding.Setup
import com.telronix.ui.theme.Tone
import dev.g000sha256.tdl.dto.Proxy
import dev.g000sha256.tdl.dto.ProxyTypeHttp
import dev.g000sha256.tdl.dto.ProxyTypeMtproto
import dev.g000sha256.tdl.dto.ProxyTypeSocks5
import kotlinx.coroutines.launch

/** Whether the proxy screen is shown; the Help row and the connect banner open it. */
object ProxyScreenState {
    var open by mutableStateOf(false)
}

/** A thin bar saying Telegram can't be reached, with a way to the proxy screen. */
@Composable
fun ConnectBanner(onProxy: () -> Unit, modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    Surface(modifier, shape = MaterialTheme.shapes.large, color = Tone.surfaceHigh, tonalElevation = 6.dp) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(s.connectUnreachable, color = Tone.text, style = MaterialTheme.typography.bodyMedium)
            TextButton(onProxy) { Text(s.proxyTitle) }
        }
    }
}

/** Over the sign-in screen, the banner shows while Telegram can't be reached. */
@Composable
fun signInBannerShown(): Boolean = Td.unreachable.collectAsState().value

/** Says the session was ended elsewhere (another device, or Telegram), over the sign-in screen. */
@Composable
fun SessionEndedNote(modifier: Modifier = Modifier) {
    val ended by Td.sessionEnded.collectAsState()
    if (!ended) return
    Surface(modifier, shape = MaterialTheme.shapes.large, color = Tone.surfaceHigh) {
        Text(LocalStrings.current.connectSessionEnded, Modifier.padding(16.dp, 10.dp), color = Tone.text)
    }
}

// Whether the last sign-in state seen was signed in: a session ends on the way back to sign-in.
@Volatile private var wasSignedIn = false

/**
 * Called on every sign-in change. Once a signed-in session is back at a sign-in step (signed out
 * here or ended elsewhere), the pictures kept for a quick first screen go and [cleanup] runs; its
 * failure is dropped, so sign-in can go on.
 */
suspend fun handleSessionEnd(auth: AuthState, settings: SettingsStore, cleanup: suspend () -> Unit) {
    if (auth == AuthState.Ready) { wasSignedIn = true; return }
    if (!wasSignedIn || !Setup.isSignInStep(auth)) return
    wasSignedIn = false
    runCatching { settings.clearColdStartSnapshots() }
    runCatching { cleanup() }
}

/** The kinds of proxy Telegram takes. */
private enum class ProxyKind { Socks5, Http, MtProto }

/**
 * The proxy screen, while [ProxyScreenState.open]: the proxy in use, if any, and a form to use
 * another (SOCKS5 or HTTP with an optional login, or MTProto with its secret), or to connect
 * directly again. Changes go to Telegram, which then dials again.
 */
@Composable
fun ProxyScreenHost() {
    if (!ProxyScreenState.open) return
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    var inUse by remember { mutableStateOf<Proxy?>(null) }
    var kind by remember { mutableStateOf(ProxyKind.Socks5) }
    var server by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        inUse = Td.client.getProxies().valueOrNull?.proxies?.firstOrNull { it.isEnabled }?.proxy
    }
    val close = { ProxyScreenState.open = false }
    val portNumber = port.toIntOrNull()?.takeIf { it in 1..65535 }
    TmAlertDialog(
        onDismiss = close,
        title = { Text(s.proxyTitle) },
        confirmButton = {
            TextButton(enabled = server.isNotBlank() && portNumber != null, onClick = {
                val type = when (kind) {
                    ProxyKind.Socks5 -> ProxyTypeSocks5(user, secret)
                    ProxyKind.Http -> ProxyTypeHttp(user, secret, false)
                    ProxyKind.MtProto -> ProxyTypeMtproto(secret)
                }
                scope.launch {
                    val added = Td.client.addProxy(Proxy(server.trim(), portNumber!!, type), true, "")
                    error = added.errorMessage.orEmpty()
                    Td.retryConnecting()
                    if (added.valueOrNull != null) close()
                }
            }) { Text(s.proxyUse) }
        },
        dismissButton = {
            Row {
                if (inUse != null) TextButton({ scope.launch { Td.client.disableProxy(); Td.retryConnecting(); close() } }) {
                    Text(s.proxyTurnOff)
                }
                TextButton(close) { Text(s.commonClose) }
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(inUse?.let { s.proxyCurrent("${it.server}:${it.port}") } ?: s.proxySettingsDetailOff, color = Tone.muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ProxyKind.entries.forEach { k -> FilterChip(kind == k, { kind = k }, label = { Text(k.name) }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(server, { server = it }, Modifier.width(220.dp), label = { Text(s.proxyServer) }, singleLine = true)
                OutlinedTextField(port, { port = it.filter(Char::isDigit) }, Modifier.width(100.dp), label = { Text(s.proxyPort) }, singleLine = true)
            }
            if (kind != ProxyKind.MtProto) {
                OutlinedTextField(user, { user = it }, label = { Text(s.proxyUser) }, singleLine = true)
            }
            OutlinedTextField(secret, { secret = it }, singleLine = true,
                label = { Text(if (kind == ProxyKind.MtProto) s.proxySecret else s.proxyPassword) })
            if (error.isNotEmpty()) Text(error, color = Tone.danger)
        }
    }
}
