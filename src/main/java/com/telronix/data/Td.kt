package com.telronix.data

import com.telronix.i18n.L
import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.TdlResult
import dev.g000sha256.tdl.toResult
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeSms
import dev.g000sha256.tdl.dto.AuthenticationCodeTypeTelegramMessage
import dev.g000sha256.tdl.dto.AuthorizationState
import dev.g000sha256.tdl.dto.AuthorizationStateClosed
import dev.g000sha256.tdl.dto.AuthorizationStateClosing
import dev.g000sha256.tdl.dto.AuthorizationStateLoggingOut
import dev.g000sha256.tdl.dto.AuthorizationStateReady
import dev.g000sha256.tdl.dto.AuthorizationStateWaitCode
import dev.g000sha256.tdl.dto.AuthorizationStateWaitEmailAddress
import dev.g000sha256.tdl.dto.AuthorizationStateWaitEmailCode
import dev.g000sha256.tdl.dto.AuthorizationStateWaitOtherDeviceConfirmation
import dev.g000sha256.tdl.dto.AuthorizationStateWaitPassword
import dev.g000sha256.tdl.dto.AuthorizationStateWaitPhoneNumber
import dev.g000sha256.tdl.dto.AuthorizationStateWaitRegistration
import dev.g000sha256.tdl.dto.AuthorizationStateWaitTdlibParameters
import dev.g000sha256.tdl.dto.ConnectionState
import dev.g000sha256.tdl.dto.ConnectionStateReady
import dev.g000sha256.tdl.dto.EmailAddressAuthenticationCode
import dev.g000sha256.tdl.dto.NetworkTypeOther
import dev.g000sha256.tdl.dto.ResendCodeReasonUserRequest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Where sign-in stands, as the sign-in screen shows it. */
sealed interface AuthState {
    /** TDLib is starting or between states. */
    data object Connecting : AuthState
    /** Signed out: the user picks QR or phone. */
    data object ChooseMethod : AuthState
    /** Phone chosen: waiting for the number. */
    data object WaitPhone : AuthState
    /** Scan [link] with a signed-in Telegram app. */
    data class Qr(val link: String) : AuthState
    /** A code of [length] digits went to [phone]; [bySms] when it came as a text message. */
    data class WaitCode(val phone: String, val length: Int, val bySms: Boolean) : AuthState
    data object WaitEmailAddress : AuthState
    /** A code went to the address shown as [pattern]. */
    data class WaitEmailCode(val pattern: String) : AuthState
    /** The account has two-step verification; [hint] is the user's own. */
    data class WaitPassword(val hint: String, val hasRecoveryEmail: Boolean) : AuthState
    data object Ready : AuthState
    /** Sign-in can't go on; [message] says why. */
    data class Failed(val message: String) : AuthState
}

/** How the user signs in. */
enum class SignInMethod { Qr, Phone }

/** A live TDLib client, handed out once the session is usable. */
class TdSession(val client: TdlClient)

/** Whether the machine has a network. */
enum class NetworkStatus { Unknown, Online, Offline }

/** A source of [NetworkStatus]. */
interface Connectivity {
    val status: StateFlow<NetworkStatus>
}

/** A Telegram chat folder. */
data class TdFolder(val id: Int, val title: String)

/**
 * The app's one Telegram session, over TDLib ([TdlClient]): sign-in, connection state, folders and
 * the file calls the player and downloads need. [start] opens it; a client that TDLib closes (sign-out,
 * or the session ended from another device) is replaced by a fresh one that waits for sign-in.
 *
 * The Telegram API id and hash come from the `telronix.telegram.apiId` / `telronix.telegram.apiHash`
 * system properties.
 */
object Td {
    private const val TAG = "Td"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _session = MutableStateFlow<TdSession?>(null)
    /** Each client in turn; a new one follows a closed one. */
    internal val sessions: StateFlow<TdSession?> = _session.asStateFlow()
    private var databaseDir: File? = null
    private val sessionJobs = java.util.WeakHashMap<TdSession, Job>()

    private val _auth = MutableStateFlow<AuthState>(AuthState.Connecting)
    val auth: StateFlow<AuthState> = _auth.asStateFlow()

    private val _sessionEnded = MutableStateFlow(false)
    /** True once the session was ended from elsewhere (another device, or Telegram), not by [logOut]. */
    val sessionEnded: StateFlow<Boolean> = _sessionEnded.asStateFlow()

    private val _link = MutableStateFlow<ConnectionState?>(null)
    /** TDLib's connection state; null before the first report. */
    val link: StateFlow<ConnectionState?> = _link.asStateFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _unreachable = MutableStateFlow(false)
    /** True after [UNREACHABLE_MS] without a connection to Telegram. */
    val unreachable: StateFlow<Boolean> = _unreachable.asStateFlow()

    private val _proxyOn = MutableStateFlow(false)
    val proxyOn: StateFlow<Boolean> = _proxyOn.asStateFlow()

    private val _folders = MutableStateFlow<List<TdFolder>>(emptyList())
    val folders: StateFlow<List<TdFolder>> = _folders.asStateFlow()

    private val _mainListPosition = MutableStateFlow(0)
    /** Where "All chats" sits among [folders]. */
    val mainListPosition: StateFlow<Int> = _mainListPosition.asStateFlow()

    private const val UNREACHABLE_MS = 15_000L
    private var unreachableWatch: Job? = null
    @Volatile private var speedLimitedAt = 0L
    @Volatile private var loggingOut = false
    @Volatile private var phoneChosen = false
    /** TDLib's own state, under the app's local steps (method choice, phone field). */
    @Volatile private var tdState: AuthorizationState? = null

    /** The current client; starts TDLib on first use. */
    val client: TdlClient get() = (_session.value ?: start()).client

    /**
     * Opens TDLib with its database in [dir] (files under `dir/files`). Later calls return the
     * running session.
     */
    @Synchronized
    fun start(dir: File = defaultDir()): TdSession {
        _session.value?.let { return it }
        databaseDir = dir
        return open()
    }

    private fun defaultDir() = File(System.getProperty("user.home"), ".telronix/tdlib")

    @Synchronized
    private fun open(): TdSession {
        val session = TdSession(TdlClient.create())
        _session.value = session
        val client = session.client
        // The session's listeners end with it (see onClosed).
        val listen = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
        sessionJobs[session] = listen.coroutineContext[Job]!!
        // Subscribed before the first request, so TDLib's first updates aren't missed.
        listen.launch(start = CoroutineStart.UNDISPATCHED) {
            client.authorizationStateUpdates.collect { onAuthorization(session, it.authorizationState) }
            // A closed client's updates end, at times before its Closed update reaches this collector.
            onClosed(session)
        }
        listen.launch(start = CoroutineStart.UNDISPATCHED) {
            client.connectionStateUpdates.collect { onConnection(it.state) }
        }
        listen.launch(start = CoroutineStart.UNDISPATCHED) {
            client.chatFoldersUpdates.collect { update ->
                _folders.value = update.chatFolders.map { TdFolder(it.id, it.name.text.text) }
                _mainListPosition.value = update.mainChatListPosition
            }
        }
        listen.launch(start = CoroutineStart.UNDISPATCHED) {
            client.speedLimitNotificationUpdates.collect { if (!it.isUpload) speedLimitedAt = System.currentTimeMillis() }
        }
        // TDLib starts talking on a client's first request; its state arrives as an update, which
        // keeps the order the answer to this request wouldn't.
        listen.launch { client.getAuthorizationState() }
        return session
    }

    private suspend fun onAuthorization(session: TdSession, state: AuthorizationState) {
        // A closed client's late updates must not disturb its successor.
        if (_session.value !== session) return
        if (state is AuthorizationStateClosed) return onClosed(session)
        tdState = state
        _auth.value = when (state) {
            is AuthorizationStateWaitTdlibParameters ->
                setParameters(session.client)?.let { AuthState.Failed(Failures.humanise(it)) } ?: AuthState.Connecting
            is AuthorizationStateWaitPhoneNumber -> if (phoneChosen) AuthState.WaitPhone else AuthState.ChooseMethod
            is AuthorizationStateWaitOtherDeviceConfirmation -> AuthState.Qr(state.link)
            is AuthorizationStateWaitCode -> AuthState.WaitCode(
                state.codeInfo.phoneNumber,
                when (val type = state.codeInfo.type) {
                    is AuthenticationCodeTypeSms -> type.length
                    is AuthenticationCodeTypeTelegramMessage -> type.length
                    else -> 0
                },
                state.codeInfo.type is AuthenticationCodeTypeSms,
            )
            is AuthorizationStateWaitEmailAddress -> AuthState.WaitEmailAddress
            is AuthorizationStateWaitEmailCode -> AuthState.WaitEmailCode(state.codeInfo.emailAddressPattern)
            is AuthorizationStateWaitPassword -> AuthState.WaitPassword(state.passwordHint, state.hasRecoveryEmailAddress)
            is AuthorizationStateWaitRegistration ->
                AuthState.Failed(L.failNoAccount)
            is AuthorizationStateReady -> {
                phoneChosen = false
                _sessionEnded.value = false
                ResumeSync.channel = SavedMessagesSync
                refreshProxy()
                AuthState.Ready
            }
            is AuthorizationStateLoggingOut, is AuthorizationStateClosing -> AuthState.Connecting
            else -> AuthState.Failed(L.failUnsupportedStep)
        }
    }

    /**
     * Signed out here, or ended elsewhere while signed in: either way a new client waits for the
     * next sign-in. Runs once per client.
     */
    @Synchronized
    private fun onClosed(session: TdSession) {
        if (_session.value !== session) return
        if (!loggingOut && _auth.value == AuthState.Ready) _sessionEnded.value = true
        loggingOut = false
        tdState = null
        _folders.value = emptyList()
        _auth.value = AuthState.Connecting
        sessionJobs.remove(session)?.cancel()
        open()
    }

    /** Tells TDLib where its data goes and who the app is; TDLib's error, or null. */
    private suspend fun setParameters(client: TdlClient): String? {
        val dir = databaseDir ?: defaultDir()
        return client.setTdlibParameters(
            false,
            dir.absolutePath,
            File(dir, "files").absolutePath,
            ByteArray(0),
            true,
            true,
            true,
            false,
            System.getProperty("telronix.telegram.apiId")?.toIntOrNull() ?: 0,
            System.getProperty("telronix.telegram.apiHash").orEmpty(),
            java.util.Locale.getDefault().language.ifBlank { "en" },
            "Desktop",
            "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
            "1.28.4",
        ).errorMessage
    }

    private fun onConnection(state: ConnectionState) {
        _link.value = state
        val ready = state is ConnectionStateReady
        _connected.value = ready
        unreachableWatch?.cancel()
        if (ready) {
            _unreachable.value = false
        } else {
            unreachableWatch = scope.launch {
                delay(UNREACHABLE_MS)
                _unreachable.value = true
            }
        }
    }

    private suspend fun refreshProxy() {
        client.getProxies().valueOrNull?.let { found -> _proxyOn.value = found.proxies.any { it.isEnabled } }
    }

    // ---- sign-in ----

    /** Phone goes to the number field; QR asks Telegram for a login link. */
    suspend fun chooseSignInMethod(method: SignInMethod) {
        phoneChosen = method == SignInMethod.Phone
        val state = tdState
        when {
            method == SignInMethod.Qr && state is AuthorizationStateWaitOtherDeviceConfirmation ->
                _auth.value = AuthState.Qr(state.link)
            method == SignInMethod.Qr -> refreshQrCode()
            // TDLib takes no phone number while a QR login is pending; signing that client out
            // brings a fresh one that waits for the number.
            state is AuthorizationStateWaitOtherDeviceConfirmation -> {
                _auth.value = AuthState.Connecting
                client.logOut()
            }
            else -> _auth.value = AuthState.WaitPhone
        }
    }

    /**
     * A new QR login link. TDLib takes no new request while one is pending: that client signs out,
     * and its fresh successor's method choice asks again (the sign-in screen picks QR there).
     */
    suspend fun refreshQrCode() {
        phoneChosen = false
        if (tdState is AuthorizationStateWaitOtherDeviceConfirmation) {
            _auth.value = AuthState.Connecting
            client.logOut()
            return
        }
        client.requestQrCodeAuthentication(LongArray(0)).errorMessage?.let { _auth.value = AuthState.Failed(Failures.humanise(it)) }
    }

    /** Back to the method choice from any sign-in step. */
    suspend fun restartSignIn() {
        phoneChosen = false
        when {
            // A failed step may have left TDLib in a state it can't leave; close it for a fresh one.
            _auth.value is AuthState.Failed -> _session.value?.client?.close()
            // TDLib takes a new phone number or QR request from any of these.
            tdState is AuthorizationStateWaitPhoneNumber || tdState is AuthorizationStateWaitCode ||
                tdState is AuthorizationStateWaitPassword || tdState is AuthorizationStateWaitOtherDeviceConfirmation ||
                tdState is AuthorizationStateWaitEmailAddress || tdState is AuthorizationStateWaitEmailCode ->
                _auth.value = AuthState.ChooseMethod
        }
    }

    // Each step answers "" when Telegram took it, or what to tell the user.

    suspend fun submitPhone(phone: String): String = said(client.setAuthenticationPhoneNumber(phone, null))

    suspend fun submitCode(code: String): String = said(client.checkAuthenticationCode(code))

    suspend fun resendCode(): String = said(client.resendAuthenticationCode(ResendCodeReasonUserRequest()))

    suspend fun submitEmailAddress(address: String): String = said(client.setAuthenticationEmailAddress(address))

    suspend fun submitEmailCode(code: String): String =
        said(client.checkAuthenticationEmailCode(EmailAddressAuthenticationCode(code)))

    suspend fun resetEmailAddress(): String = said(client.resetAuthenticationEmailAddress())

    suspend fun submitPassword(password: String): String = said(client.checkAuthenticationPassword(password))

    /** Asks Telegram to mail a recovery code to the account's recovery address. */
    suspend fun forgotPassword(): String = said(client.requestAuthenticationPasswordRecovery())

    private fun said(result: TdlResult<*>): String = result.errorMessage?.let(Failures::humanise).orEmpty()

    /** Signs out of Telegram; the session's local data goes with it. */
    suspend fun logOut() {
        loggingOut = true
        client.logOut().errorMessage?.let {
            loggingOut = false
            throw IllegalStateException(Failures.humanise(it))
        }
    }

    // ---- sessions ----

    suspend fun awaitAuthorizedSession(): TdSession {
        auth.first { it == AuthState.Ready }
        return _session.value ?: start()
    }

    suspend fun awaitConnectedSession(): TdSession {
        combine(auth, connected) { a, c -> a == AuthState.Ready && c }.first { it }
        return _session.value ?: start()
    }

    suspend fun awaitConnectedSessionOrNull(timeoutMs: Long): TdSession? =
        withTimeoutOrNull(timeoutMs) { awaitConnectedSession() }

    /** Makes TDLib drop its connections and dial again now, instead of at its next back-off. */
    suspend fun retryConnecting() {
        client.setNetworkType(NetworkTypeOther())
        refreshProxy()
    }

    /** A stalled stream gets a fresh connection, the cheapest cure for a stuck download. */
    suspend fun nudgeForStream() {
        client.setNetworkType(NetworkTypeOther())
    }

    /** Whether Telegram said in the last half minute that it slows this account's downloads. */
    fun speedLimitedNow(): Boolean = System.currentTimeMillis() - speedLimitedAt < 30_000L

    // ---- files ----

    suspend fun localFileAvailability(fileId: Int): LocalFileAvailability {
        val local = client.getFile(fileId).valueOrNull?.local ?: return LocalFileAvailability.Missing
        return when {
            local.isDownloadingCompleted -> LocalFileAvailability.Complete
            local.downloadedSize > 0 -> LocalFileAvailability.Partial
            else -> LocalFileAvailability.Missing
        }
    }

    suspend fun localDownloadedBytes(fileId: Int): Long = client.getFile(fileId).valueOrNull?.local?.downloadedSize ?: 0L

    /** The path of the whole downloaded file, or null while it isn't complete. */
    suspend fun localFilePath(fileId: Int): String? =
        client.getFile(fileId).valueOrNull?.local?.takeIf { it.isDownloadingCompleted }?.path?.ifBlank { null }

    /** The path TDLib keeps the file at, complete or not; null before any byte landed. */
    suspend fun localPathAnyway(fileId: Int): String? = client.getFile(fileId).valueOrNull?.local?.path?.ifBlank { null }

    /**
     * The id the message's video has in this session. Ids are per session, so a stored one can be
     * stale; [fileId] is kept when the message has no video. Throws when the message can't be read.
     */
    suspend fun currentFileId(chatId: Long, messageId: Long, fileId: Int): Int =
        MediaMapper.fromMessage(client.getMessage(chatId, messageId).orThrow())?.fileId ?: fileId

    /** The video of a message as Telegram has it now, or null when it has none. */
    suspend fun refreshMedia(chatId: Long, messageId: Long): MediaItem? =
        MediaMapper.fromMessage(client.getMessage(chatId, messageId).orThrow())

    /** Whether the chat lets this message be saved; a message that can't be read can't be saved. */
    suspend fun maySave(chatId: Long, messageId: Long): Boolean =
        client.getMessage(chatId, messageId).valueOrNull?.canBeSaved == true

    suspend fun cancelDownload(fileId: Int) {
        client.cancelDownloadFile(fileId, false)
    }

    suspend fun deleteFile(fileId: Int) {
        client.deleteFile(fileId).orThrow()
    }

    /** Everything TDLib keeps on disk: files, database and log. */
    suspend fun storageUsedBytes(): Long {
        val stats = client.getStorageStatisticsFast().orThrow()
        return stats.filesSize + stats.databaseSize + stats.logSize
    }

    /** Deletes every file TDLib has downloaded; the chats and the session stay. */
    suspend fun clearMediaCache() {
        client.optimizeStorage(0L, 0, 0, 0, emptyArray(), LongArray(0), LongArray(0), false, 0).orThrow()
    }
}

/** How much of a Telegram file is on this device. */
enum class LocalFileAvailability { Complete, Partial, Missing }

/** TDLib's files as the download migration needs them; [Live] is the running session. */
interface TdFiles {
    suspend fun currentFileId(chatId: Long, messageId: Long, fileId: Int): Int
    suspend fun localPathAnyway(fileId: Int): String?
    suspend fun localFileAvailability(fileId: Int): LocalFileAvailability
    suspend fun deleteFile(fileId: Int)

    object Live : TdFiles {
        override suspend fun currentFileId(chatId: Long, messageId: Long, fileId: Int) = Td.currentFileId(chatId, messageId, fileId)
        override suspend fun localPathAnyway(fileId: Int) = Td.localPathAnyway(fileId)
        override suspend fun localFileAvailability(fileId: Int) = Td.localFileAvailability(fileId)
        override suspend fun deleteFile(fileId: Int) = Td.deleteFile(fileId)
    }
}

/** The result's value, or null when TDLib answered with an error. */
@get:JvmName("valueOrNullOf")
val <T> TdlResult<T>.valueOrNull: T? get() = (this as? TdlResult.Success<T>)?.result

/** [valueOrNull] as a call, the way the stream code reads it. */
fun <T> TdlResult<T>.getValueOrNull(): T? = valueOrNull

/** TDLib's error message, or null on success. */
val TdlResult<*>.errorMessage: String? get() = (this as? TdlResult.Failure)?.message

/** The result's value; TDLib's error is thrown as a [dev.g000sha256.tdl.TdlThrowable]. */
internal fun <T> TdlResult<T>.orThrow(): T = toResult().getOrThrow()
