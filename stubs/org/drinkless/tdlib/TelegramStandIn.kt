// Stand-in for Telegram's servers as one TDLib client sees them (the other half of JsonClient.kt):
// the sign-in flow (phone, code written to the log, optional password from the system property
// `telronix.telegram.password`; QR sign-in gives a link), the chats and video messages of the
// served folder, and file downloads that copy the videos into TDLib's files folder in steps with
// updateFile progress (a part each `telronix.telegram.partMs`, 20 ms by default). With
// `telronix.telegram.emailLogin` set, codes go by email (address, then code in the log). Also:
// chat folders (`folders.txt`), thumbnails (`<video>.jpg`), the account's sessions (this one and
// two other devices) and proxies, both kept in the database folder;
// public chats by username and t.me message links; the videos of a `<video>.comments/` folder are
// the post's comments (getMessageThreadHistory).
// A video file removed from the folder is reported as its post deleted (updateDeleteMessages); the
// other posts keep their ids (`.ids` in a chat's folder lists its files in the order first seen).
// Each video's length and picture size are read once from its file by `ffprobe` where it is on the
// PATH; without it they are 0.
// Saved Messages holds text messages (sendMessage, editMessageText, searchChatMessages), kept in
// `saved-messages.json` of the served folder: every client serving that folder shares them.
// Answers follow the TDLib JSON API's documented objects and error texts.
package org.drinkless.tdlib

import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** One video message: file [file] posted in [chat] as message [id]. */
internal class StandInVideo(val chat: StandInChat, val id: Long, val file: File) {
    val date: Int get() = (file.lastModified() / 1000).toInt()
    /** A `<video>.txt` beside the video is its caption. */
    val caption: String get() = File(file.parentFile, file.nameWithoutExtension + ".txt").takeIf { it.isFile }?.readText()?.trim().orEmpty()
    /** The videos of a `<video>.comments/` folder are the post's comments, by name; their ids follow the post's. */
    val comments: List<StandInVideo>
        get() = StandInChat.numbered(File(file.parentFile, file.nameWithoutExtension + ".comments"), compareBy { it.name })
            .map { (n, f) -> StandInVideo(chat, id + n, f) }
    /** Its length in seconds and its picture's width and height, as ffprobe reads them; zeros without ffprobe. */
    val probed: IntArray get() = PROBED.getOrPut(file.absolutePath) { probe(file) }

    private companion object {
        /** Each file is read once (on the stand-in's one thread). */
        val PROBED = HashMap<String, IntArray>()

        fun probe(file: File): IntArray = try {
            val process = ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_streams", "-show_format", file.path)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
            val json = JSONObject(out)
            val streams = json.optJSONArray("streams") ?: JSONArray()
            val picture = (0 until streams.length()).map(streams::getJSONObject).firstOrNull { it.optString("codec_type") == "video" }
            val seconds = json.optJSONObject("format")?.optString("duration")?.toDoubleOrNull() ?: 0.0
            intArrayOf(Math.round(seconds).toInt(), picture?.optInt("width") ?: 0, picture?.optInt("height") ?: 0)
        } catch (e: Exception) {
            // No ffprobe, or a file it can't read.
            IntArray(3)
        }
    }
}

/** One channel: a subfolder of the served folder. A `.protected` file in it forbids saving its videos. */
internal class StandInChat(val dir: File) {
    val title: String get() = dir.name
    val id: Long = -1_000_000_000_000L - (dir.name.hashCode().toLong() and 0x7fffffff)
    val supergroupId: Long get() = -id - 1_000_000_000_000L
    val isProtected: Boolean get() = File(dir, ".protected").exists()
    /** Public channels have a t.me username: folder names that are valid usernames. */
    val username: String? get() = dir.name.takeIf { Regex("[A-Za-z][A-Za-z0-9_]{4,31}").matches(it) }
    val about: String get() = File(dir, "about.txt").takeIf { it.isFile }?.readText()?.trim().orEmpty()

    /** Oldest first; Telegram's message ids are the server id shifted left by 20 bits. */
    val videos: List<StandInVideo>
        get() = numbered(dir, compareBy({ it.lastModified() }, { it.name })).map { (n, f) -> StandInVideo(this, n shl 20, f) }
    /** Every message: the posts and the videos in their comments. */
    val messages: List<StandInVideo> get() = videos.flatMap { listOf(it) + it.comments }

    companion object {
        /**
         * The video files of [dir], each with its number, first-seen first: a post keeps its number while its
         * file stays, as on Telegram. `.ids` in [dir] lists the names in the order they were first seen
         * ([order] among files seen together); a removed file's number isn't given again.
         */
        fun numbered(dir: File, order: Comparator<File>): List<Pair<Long, File>> = synchronized(this) {
            val files = dir.listFiles { f -> f.isFile && f.extension.lowercase(Locale.ROOT) in VIDEO_TYPES }.orEmpty()
            val list = File(dir, ".ids")
            val seen = if (list.isFile) list.readLines().filter { it.isNotEmpty() } else emptyList()
            val new = files.filter { it.name !in seen }.sortedWith(order).map { it.name }
            if (new.isNotEmpty()) list.appendText(new.joinToString("") { "$it\n" })
            val numbers = (seen + new).withIndex().associate { (i, name) -> name to i + 1L }
            files.map { numbers.getValue(it.name) to it }.sortedBy { it.first }
        }

        val VIDEO_TYPES = mapOf(
            "mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska",
            "webm" to "video/webm", "mov" to "video/quicktime", "avi" to "video/x-msvideo",
        )

        fun all(): List<StandInChat> = StandInHub.folder?.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }
            .orEmpty().sortedBy { it.name }.map(::StandInChat)
    }
}

/** A TDLib file: one video as this client has it, partly or wholly copied into the files folder. */
internal class StandInFile(val id: Int, val video: StandInVideo, filesDir: File) {
    val size: Long = video.file.length()
    val done = File(filesDir, "videos/${video.chat.id}_${video.file.name}")
    private val part = File(filesDir, "temp/${video.chat.id}_${video.file.name}.part")
    /** Downloaded byte ranges, merged, as [start, end). */
    val ranges = mutableListOf<LongArray>()
    var offset = 0L
    var limit = 0L
    var step: ScheduledFuture<*>? = null
    /** Synchronous downloadFile requests waiting for this file: their @extra. */
    val waiting = mutableListOf<Any>()

    init {
        // A file copied whole in an earlier run is still there, as TDLib remembers its files.
        if (done.isFile && done.length() == size) ranges += longArrayOf(0L, size)
    }

    val complete: Boolean get() = ranges.size == 1 && ranges[0][0] == 0L && ranges[0][1] >= size
    val downloaded: Long get() = ranges.sumOf { it[1] - it[0] }
    val path: File get() = if (complete) done else part

    /** How many bytes from [from] on are on disk without a gap. */
    fun prefix(from: Long): Long = ranges.firstOrNull { from >= it[0] && from < it[1] }?.let { it[1] - from } ?: 0L

    /** The first byte from [from] on that is not on disk yet, or null when everything up to [end] is. */
    fun firstMissing(from: Long, end: Long): Long? {
        var at = from
        for (r in ranges) if (at >= r[0] && at < r[1]) at = r[1]
        return at.takeIf { it < end }
    }

    /** Copies [from]..[from]+[count] of the video, as Telegram's servers would send a part. */
    fun copy(from: Long, count: Long) {
        part.parentFile.mkdirs()
        val bytes = ByteArray(count.toInt())
        RandomAccessFile(video.file, "r").use { it.seek(from); it.readFully(bytes) }
        RandomAccessFile(part, "rw").use { it.seek(from); it.write(bytes) }
        ranges += longArrayOf(from, from + count)
        ranges.sortBy { it[0] }
        val merged = mutableListOf<LongArray>()
        for (r in ranges) {
            val last = merged.lastOrNull()
            if (last != null && r[0] <= last[1]) last[1] = maxOf(last[1], r[1]) else merged += r.copyOf()
        }
        ranges.clear(); ranges += merged
        if (complete) {
            done.parentFile.mkdirs()
            part.renameTo(done)
        }
    }

    fun forget() {
        step?.cancel(false); step = null
        part.delete(); done.delete(); ranges.clear()
    }

    fun json(): JSONObject = td(
        "file", "id" to id, "size" to size, "expected_size" to size,
        "local" to td(
            "localFile",
            "path" to if (downloaded > 0) path.absolutePath else "",
            "can_be_downloaded" to true, "can_be_deleted" to (downloaded > 0),
            "is_downloading_active" to (step != null), "is_downloading_completed" to complete,
            "download_offset" to offset, "downloaded_prefix_size" to prefix(offset), "downloaded_size" to downloaded,
        ),
        "remote" to td(
            "remoteFile", "id" to "standin-${video.chat.id}-${video.id}", "unique_id" to "u${video.chat.id}_${video.id}",
            "is_uploading_completed" to true, "uploaded_size" to size,
        ),
    )
}

/** What one TDLib client (one `@client_id`) sees of Telegram. */
internal class StandInClient(private val clientId: Int) {
    private var state: JSONObject = td("authorizationStateWaitTdlibParameters")
    private var started = false
    private var closed = false
    private var databaseDir: File? = null
    private var filesDir: File? = null
    private var phone = ""
    private var email = ""
    /** setTdlibParameters as sent: who this session is, for the sessions list. */
    private var params = JSONObject()
    private var code = ""
    private var chatsLoaded = false
    private val files = HashMap<Int, StandInFile>()
    /** The video posts sent to the app, by chat, and the check that says when their file goes. */
    private val shown = HashMap<Long, MutableSet<Long>>()
    private var deletions: ScheduledFuture<*>? = null
    private val fileIds = HashMap<String, Int>()
    private val random = SecureRandom()

    private val stateName: String get() = state.getString("@type")
    private val ready: Boolean get() = stateName == "authorizationStateReady"
    private val session: File? get() = databaseDir?.let { File(it, "standin-session") }

    fun handle(request: JSONObject) {
        val extra = request.opt("@extra")
        if (!started) {
            // TDLib says hello with its version and first state on the client's first request.
            started = true
            update(td("updateOption", "name" to "version", "value" to td("optionValueString", "value" to VERSION)))
            update(td("updateAuthorizationState", "authorization_state" to state))
        }
        val type = request.optString("@type")
        val answer = if (closed) tdError(500, "Request aborted") else runCatching { answer(type, request, extra) }
            .getOrElse { tdError(400, it.message ?: it.javaClass.simpleName) }
        // A null answer comes later (a synchronous download).
        if (answer != null) StandInHub.emit(clientId, answer, extra)
    }

    private fun update(obj: JSONObject) = StandInHub.emit(clientId, obj)

    private fun setState(next: JSONObject) {
        state = next
        update(td("updateAuthorizationState", "authorization_state" to next))
    }

    private fun unexpected(type: String) = tdError(400, "Call to $type unexpected")

    private fun answer(type: String, r: JSONObject, extra: Any?): JSONObject? {
        val authTypes = setOf(
            "getAuthorizationState", "setTdlibParameters", "setAuthenticationPhoneNumber", "checkAuthenticationCode",
            "resendAuthenticationCode", "checkAuthenticationPassword", "requestQrCodeAuthentication",
            "requestAuthenticationPasswordRecovery", "setAuthenticationEmailAddress", "checkAuthenticationEmailCode",
            "resetAuthenticationEmailAddress", "logOut", "close", "getOption", "setOption", "setNetworkType", "getProxies",
            "addProxy", "disableProxy",
        )
        if (type !in authTypes && !ready) return tdError(401, "Unauthorized")
        return when (type) {
            "getAuthorizationState" -> state
            "setTdlibParameters" -> setParameters(r)
            "setAuthenticationPhoneNumber" -> sendCode(r.optString("phone_number"))
            "resendAuthenticationCode" -> when (stateName) {
                "authorizationStateWaitCode" -> sendCode(phone, sms = true)
                "authorizationStateWaitEmailCode" -> td("ok").also { sendEmailCode(email) }
                else -> unexpected(type)
            }
            "checkAuthenticationCode" -> when {
                stateName != "authorizationStateWaitCode" -> unexpected(type)
                r.optString("code").trim() != code -> tdError(400, "PHONE_CODE_INVALID")
                else -> td("ok").also { afterCode() }
            }
            "checkAuthenticationPassword" -> when {
                stateName != "authorizationStateWaitPassword" -> unexpected(type)
                r.optString("password") != password() -> tdError(400, "PASSWORD_HASH_INVALID")
                else -> td("ok").also { signedIn() }
            }
            "requestAuthenticationPasswordRecovery" ->
                if (stateName != "authorizationStateWaitPassword") unexpected(type) else tdError(400, "PASSWORD_RECOVERY_NA")
            "requestQrCodeAuthentication" -> if (stateName in SIGN_IN_STATES) td("ok").also { qrLink() } else unexpected(type)
            "setAuthenticationEmailAddress" -> when {
                stateName != "authorizationStateWaitEmailAddress" -> unexpected(type)
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(r.optString("email_address").trim()) -> tdError(400, "EMAIL_INVALID")
                else -> td("ok").also { sendEmailCode(r.optString("email_address").trim()) }
            }
            "checkAuthenticationEmailCode" -> when {
                stateName != "authorizationStateWaitEmailCode" -> unexpected(type)
                r.optJSONObject("code")?.optString("code")?.trim() != code -> tdError(400, "EMAIL_CODE_INVALID")
                else -> td("ok").also { afterCode() }
            }
            // A mistyped address is set again from the address step.
            "resetAuthenticationEmailAddress" -> if (stateName != "authorizationStateWaitEmailCode") unexpected(type)
                else td("ok").also { setState(emailAddressState()) }
            "logOut" -> {
                // Signing out deletes the session and everything TDLib downloaded for it; before
                // sign-in there is only the half-made authorization to drop.
                session?.delete()
                files.values.forEach { it.forget() }
                if (ready) setState(td("authorizationStateLoggingOut"))
                shutDown()
                td("ok")
            }
            "close" -> td("ok").also { shutDown() }
            "getOption" -> if (r.optString("name") == "version") td("optionValueString", "value" to VERSION) else td("optionValueEmpty")
            "setOption", "openChat", "closeChat", "viewMessages" -> td("ok")
            "setNetworkType" -> td("ok").also { connect() }
            "getProxies" -> td("addedProxies", "proxies" to JSONArray(proxies()))
            "addProxy" -> addProxy(r)
            "disableProxy" -> td("ok").also { saveProxies(proxies().onEach { it.put("is_enabled", false) }); connect() }
            "getActiveSessions" -> td("sessions", "sessions" to JSONArray(listOf(thisSession()) + otherSessions()), "inactive_session_ttl_days" to 180)
            "terminateSession" -> when (val id = r.optLong("session_id")) {
                THIS_SESSION -> tdError(400, "Can't terminate current session")
                !in otherSessions().map { it.getLong("id") } -> tdError(404, "Session not found")
                else -> td("ok").also { endSessions(listOf(id)) }
            }
            "terminateAllOtherSessions" -> td("ok").also { endSessions(otherSessions().map { it.getLong("id") }) }
            "getMe" -> me()
            "getUser" -> if (r.optLong("user_id") == ME) me() else tdError(404, "Not Found")
            "loadChats" -> if (chatsLoaded) tdError(404, "Not Found") else td("ok").also { announceChats() }
            "getChats" -> {
                announceChats()
                val list = r.optJSONObject("chat_list")
                val chats = when (list?.optString("@type")) {
                    "chatListMain" -> StandInChat.all()
                    "chatListFolder" -> folders().firstOrNull { it.first == list.optInt("chat_folder_id") }?.third
                        ?: return tdError(400, "Chat folder not found")
                    else -> emptyList()
                }
                val ids = chats.take(r.optInt("limit", 100)).map { it.id }
                td("chats", "total_count" to ids.size, "chat_ids" to JSONArray(ids))
            }
            "searchChats", "searchChatsOnServer" -> {
                val q = r.optString("query").lowercase(Locale.ROOT)
                val ids = StandInChat.all().filter { q in it.title.lowercase(Locale.ROOT) }.take(r.optInt("limit", 50)).map { it.id }
                td("chats", "total_count" to ids.size, "chat_ids" to JSONArray(ids))
            }
            "getChat" -> chat(r.optLong("chat_id"))?.let(::chatJson) ?: tdError(400, "Chat not found")
            "getSupergroup" -> StandInChat.all().firstOrNull { it.supergroupId == r.optLong("supergroup_id") }
                ?.let(::supergroupJson) ?: tdError(400, "Supergroup not found")
            "getSupergroupFullInfo" -> StandInChat.all().firstOrNull { it.supergroupId == r.optLong("supergroup_id") }
                ?.let { td("supergroupFullInfo", "description" to it.about, "member_count" to 1) } ?: tdError(400, "Supergroup not found")
            "getMessage", "getMessageLocally" -> video(r.optLong("chat_id"), r.optLong("message_id"))?.let(::messageJson)
                ?: tdError(404, "Message not found")
            "getMessageLink" -> video(r.optLong("chat_id"), r.optLong("message_id"))?.let { v ->
                val serverId = v.id shr 20
                val name = v.chat.username
                td("messageLink", "link" to if (name != null) "https://t.me/$name/$serverId" else "https://t.me/c/${v.chat.supergroupId}/$serverId", "is_public" to (name != null))
            } ?: tdError(404, "Message not found")
            "searchPublicChat" -> StandInChat.all().firstOrNull { it.username.equals(r.optString("username").removePrefix("@"), ignoreCase = true) }
                ?.let(::chatJson) ?: tdError(400, "USERNAME_NOT_OCCUPIED")
            // The links getMessageLink makes, read back: t.me/<username>/<id> or t.me/c/<supergroup>/<id>.
            "getMessageLinkInfo" -> Regex("""t\.me/(c/(\d+)|[A-Za-z]\w+)/(\d+)""").find(r.optString("url"))?.let { m ->
                val chat = StandInChat.all().firstOrNull {
                    if (m.groupValues[2].isNotEmpty()) it.supergroupId.toString() == m.groupValues[2] else it.username.equals(m.groupValues[1], ignoreCase = true)
                }
                val v = chat?.videos?.firstOrNull { it.id shr 20 == m.groupValues[3].toLong() }
                td("messageLinkInfo", "is_public" to (chat?.username != null), "chat_id" to (chat?.id ?: 0L), "message" to v?.let(::messageJson))
            } ?: tdError(400, "Invalid message link")
            "getChatHistory" -> chat(r.optLong("chat_id"))?.let { c ->
                val list = older(c.videos, r.optLong("from_message_id")).take(r.optInt("limit", 50))
                td("messages", "total_count" to list.size, "messages" to JSONArray(list.map(::messageJson)))
            } ?: tdError(400, "Chat not found")
            // A post's comments stay in its channel here, rather than in a linked discussion group.
            "getMessageThreadHistory" -> video(r.optLong("chat_id"), r.optLong("message_id"))?.comments?.takeIf { it.isNotEmpty() }?.let { all ->
                val list = older(all, r.optLong("from_message_id")).take(r.optInt("limit", 50))
                td("messages", "total_count" to list.size, "messages" to JSONArray(list.map(::messageJson)))
            } ?: tdError(400, "Message has no thread")
            "searchChatMessages" -> if (r.optLong("chat_id") == ME) searchSaved(r)
                else chat(r.optLong("chat_id"))?.let { c -> searchChat(c, r) } ?: tdError(400, "Chat not found")
            "createPrivateChat" -> if (r.optLong("user_id") == ME) savedChatJson() else tdError(400, "User not found")
            "sendMessage", "editMessageText" -> writeSaved(r, edit = type == "editMessageText")
            "searchMessages" -> searchAll(r)
            "getFile" -> files[r.optInt("file_id")]?.json() ?: tdError(400, "Invalid file identifier")
            "getFileDownloadedPrefixSize" -> files[r.optInt("file_id")]?.let { td("fileDownloadedPrefixSize", "size" to it.prefix(r.optLong("offset"))) }
                ?: tdError(400, "Invalid file identifier")
            "downloadFile" -> download(r, extra)
            "cancelDownloadFile" -> files[r.optInt("file_id")]?.let { stop(it); td("ok") } ?: tdError(400, "Invalid file identifier")
            "deleteFile" -> files[r.optInt("file_id")]?.let { f ->
                stop(f); f.forget(); update(td("updateFile", "file" to f.json())); td("ok")
            } ?: tdError(400, "Invalid file identifier")
            "getStorageStatisticsFast" -> {
                val filesBytes = filesDir?.walkBottomUp()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
                val count = filesDir?.walkBottomUp()?.count { it.isFile } ?: 0
                val dbBytes = databaseDir?.listFiles { f -> f.isFile }?.sumOf { it.length() } ?: 0L
                td("storageStatisticsFast", "files_size" to filesBytes, "file_count" to count, "database_size" to dbBytes)
            }
            "optimizeStorage" -> {
                // With every limit at zero TDLib deletes every file it may of the types named (all when
                // none are); files downloading now stay. Here a `.jpg` is a thumbnail, the rest videos.
                val types = r.optJSONArray("file_types")?.let { a -> List(a.length()) { a.getJSONObject(it).optString("@type") } }.orEmpty()
                fun typeOf(f: StandInFile) = if (f.video.file.extension.lowercase(Locale.ROOT) == "jpg") "fileTypeThumbnail" else "fileTypeVideo"
                val gone = files.values.filter { it.step == null && it.downloaded > 0 && (types.isEmpty() || typeOf(it) in types) }
                val bytes = gone.sumOf { it.downloaded }
                gone.forEach { it.forget(); update(td("updateFile", "file" to it.json())) }
                td("storageStatistics", "size" to bytes, "count" to gone.size, "by_chat" to JSONArray())
            }
            else -> tdError(400, "The Telegram stand-in doesn't serve $type")
        }
    }

    private fun setParameters(r: JSONObject): JSONObject {
        if (stateName != "authorizationStateWaitTdlibParameters") return unexpected("setTdlibParameters")
        params = r
        val db = File(r.optString("database_directory").ifBlank { "tdlib" })
        databaseDir = db.apply { mkdirs() }
        filesDir = File(r.optString("files_directory").ifBlank { db.path }).apply { mkdirs() }
        connect()
        val saved = session?.takeIf { it.isFile }?.readText()?.trim()
        if (saved != null) {
            phone = saved
            signedIn()
        } else {
            setState(td("authorizationStateWaitPhoneNumber"))
        }
        return td("ok")
    }

    /** Telegram's "send code": makes a code and puts it where the user reads it. */
    private fun sendCode(number: String, sms: Boolean = false): JSONObject {
        if (stateName !in SIGN_IN_STATES) return unexpected(if (sms) "resendAuthenticationCode" else "setAuthenticationPhoneNumber")
        val digits = number.filter { it.isDigit() }
        if (digits.length !in 7..15 || number.any { !it.isDigit() && it !in "+ -()" }) return tdError(400, "PHONE_NUMBER_INVALID")
        phone = "+$digits"
        // An account whose codes go by email (system property `telronix.telegram.emailLogin`) first sets its address.
        if (!sms && System.getProperty("telronix.telegram.emailLogin").orEmpty().isNotEmpty()) {
            setState(emailAddressState())
            return td("ok")
        }
        code = (0 until 5).joinToString("") { random.nextInt(10).toString() }
        StandInHub.log("Login code for $phone: $code")
        val codeType = { t: String -> td(t, "length" to 5) }
        setState(
            td(
                "authorizationStateWaitCode",
                "code_info" to td(
                    "authenticationCodeInfo", "phone_number" to phone,
                    "type" to codeType(if (sms) "authenticationCodeTypeSms" else "authenticationCodeTypeTelegramMessage"),
                    "next_type" to if (sms) null else codeType("authenticationCodeTypeSms"),
                    "timeout" to if (sms) 0 else 60,
                ),
            ),
        )
        return td("ok")
    }

    private fun emailAddressState() = td("authorizationStateWaitEmailAddress", "allow_apple_id" to false, "allow_google_id" to false)

    /** The login code goes to [address]; the user reads it in the log, as in their mailbox. */
    private fun sendEmailCode(address: String) {
        email = address
        code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        StandInHub.log("Login code mailed to $address: $code")
        val pattern = address.replace(Regex("(?<=^.)[^@]*(?=@)"), "***")
        setState(td(
            "authorizationStateWaitEmailCode", "allow_apple_id" to false, "allow_google_id" to false,
            "code_info" to td("emailAddressAuthenticationCodeInfo", "email_address_pattern" to pattern, "length" to 6),
        ))
    }

    /** A right code: the password next when the account has one, else signed in. */
    private fun afterCode() {
        val hint = System.getProperty("telronix.telegram.passwordHint").orEmpty()
        if (password() != null) setState(td("authorizationStateWaitPassword", "password_hint" to hint, "has_recovery_email_address" to false, "recovery_email_address_pattern" to ""))
        else signedIn()
    }

    /** A login link for another device to scan; renewed every half minute while it waits, as Telegram's expire. */
    private fun qrLink() {
        val token = ByteArray(32).also(random::nextBytes)
        val link = "tg://login?token=" + Base64.getUrlEncoder().withoutPadding().encodeToString(token)
        StandInHub.log("QR login link: $link (no other device can confirm it here; sign in by phone)")
        setState(td("authorizationStateWaitOtherDeviceConfirmation", "link" to link))
        StandInHub.worker.schedule({
            if (!closed && state.optString("link") == link) qrLink()
        }, 30, TimeUnit.SECONDS)
    }

    // ---- proxies and sessions, kept in the database folder as TDLib keeps them ----

    private fun saved(name: String): JSONArray = runCatching {
        JSONArray(File(databaseDir, name).readText())
    }.getOrDefault(JSONArray())

    private fun proxies(): List<JSONObject> = saved("standin-proxies.json").let { a -> (0 until a.length()).map(a::getJSONObject) }

    private fun saveProxies(list: List<JSONObject>) {
        databaseDir?.let { File(it, "standin-proxies.json").writeText(JSONArray(list).toString()) }
    }

    /** Adds the proxy (or finds the same one), enabled alone when asked; TDLib then dials through it. */
    private fun addProxy(r: JSONObject): JSONObject {
        val proxy = r.optJSONObject("proxy") ?: return tdError(400, "Proxy must be non-empty")
        if (proxy.optString("server").isBlank()) return tdError(400, "Wrong server name")
        if (proxy.optInt("port") !in 1..65535) return tdError(400, "Wrong port number")
        val list = proxies().toMutableList()
        val same = list.firstOrNull { it.getJSONObject("proxy").similar(proxy) }
        val added = same ?: td("addedProxy", "id" to (list.maxOfOrNull { it.getInt("id") } ?: 0) + 1,
            "last_used_date" to 0, "is_enabled" to false, "comment" to r.optString("comment"), "proxy" to proxy).also { list += it }
        if (r.optBoolean("enable")) list.forEach { it.put("is_enabled", it === added) }
        saveProxies(list)
        if (r.optBoolean("enable")) connect()
        return added
    }

    private fun thisSession() = td(
        "session", "id" to THIS_SESSION, "is_current" to true, "type" to td("sessionTypeLinux"),
        "api_id" to params.optInt("api_id"), "application_name" to "TelroNix",
        "application_version" to params.optString("application_version"), "device_model" to params.optString("device_model"),
        "platform" to params.optString("system_version"), "system_version" to params.optString("system_version"),
        "log_in_date" to (session?.lastModified()?.div(1000) ?: 0L), "last_active_date" to System.currentTimeMillis() / 1000,
        "ip_address" to "127.0.0.1", "location" to "",
    )

    private fun otherSessions(): List<JSONObject> {
        val ended = saved("standin-ended-sessions.json").let { a -> (0 until a.length()).map(a::getLong) }
        return OTHER_DEVICES.mapIndexed { i, (app, version, model, platform, place) ->
            td(
                "session", "id" to THIS_SESSION + 1 + i, "type" to td(if (platform == "Android") "sessionTypeAndroid" else "sessionTypeWindows"),
                "application_name" to app, "application_version" to version, "is_official_application" to true,
                "device_model" to model, "platform" to platform, "system_version" to platform,
                "log_in_date" to 1_700_000_000 + i * 86_400, "last_active_date" to 1_760_000_000 + i * 3_600,
                "ip_address" to "192.0.2.${10 + i}", "location" to place,
            )
        }.filter { it.getLong("id") !in ended }
    }

    private fun endSessions(ids: List<Long>) {
        val ended = saved("standin-ended-sessions.json")
        ids.forEach { ended.put(it) }
        databaseDir?.let { File(it, "standin-ended-sessions.json").writeText(ended.toString()) }
        StandInHub.log("Sessions ended: $ids")
    }

    /**
     * Chat folders from `folders.txt` in the served folder, a line each: `Title: chat, chat`
     * (chat = subfolder name). Ids as Telegram's: from 2 up.
     */
    private fun folders(): List<Triple<Int, String, List<StandInChat>>> {
        val file = StandInHub.folder?.let { File(it, "folders.txt") }?.takeIf { it.isFile } ?: return emptyList()
        val chats = StandInChat.all()
        return file.readLines().filter { ':' in it }.mapIndexed { i, line ->
            val names = line.substringAfter(':').split(',').map { it.trim() }
            Triple(i + 2, line.substringBefore(':').trim(), chats.filter { it.title in names })
        }
    }

    private fun password(): String? = System.getProperty("telronix.telegram.password")?.takeIf { it.isNotEmpty() }

    private fun signedIn() {
        session?.writeText(phone)
        update(td("updateUser", "user" to me()))
        val folderInfos = folders().map { (id, title) ->
            td("chatFolderInfo", "id" to id, "icon" to td("chatFolderIcon", "name" to "Custom"),
                "name" to td("chatFolderName", "text" to td("formattedText", "text" to title, "entities" to JSONArray())))
        }
        update(td("updateChatFolders", "chat_folders" to JSONArray(folderInfos), "main_chat_list_position" to 0))
        setState(td("authorizationStateReady"))
        // A video removed from the served folder is a post its channel deleted.
        if (deletions == null) deletions = StandInHub.worker.scheduleWithFixedDelay({ followDeletions() }, 1, 1, TimeUnit.SECONDS)
    }

    /** Tells of shown posts whose file is gone, as Telegram does when a channel deletes a post. */
    private fun followDeletions() {
        if (closed || !ready) return
        val now = StandInChat.all().associate { c -> c.id to c.messages.map { it.id }.toSet() }
        for ((chat, ids) in shown) {
            val gone = ids.filter { it !in now[chat].orEmpty() }.takeIf { it.isNotEmpty() } ?: continue
            ids -= gone.toSet()
            update(td("updateDeleteMessages", "chat_id" to chat, "message_ids" to JSONArray(gone), "is_permanent" to true, "from_cache" to false))
        }
    }

    private fun shutDown() {
        files.values.forEach { it.step?.cancel(false) }
        deletions?.cancel(false)
        setState(td("authorizationStateClosing"))
        setState(td("authorizationStateClosed"))
        closed = true
    }

    /** Connecting, then connected a moment later, as after a network change. */
    private fun connect() {
        update(td("updateConnectionState", "state" to td("connectionStateConnecting")))
        // Through an enabled proxy TDLib gets no further than the proxy until the proxy answers.
        val proxy = proxies().firstOrNull { it.optBoolean("is_enabled") }?.getJSONObject("proxy")
        if (proxy != null && runCatching {
                java.net.Socket().use { it.connect(java.net.InetSocketAddress(proxy.getString("server"), proxy.getInt("port")), 1000) }
            }.isFailure) {
            StandInHub.log("Proxy ${proxy.getString("server")}:${proxy.getInt("port")} doesn't answer")
            return update(td("updateConnectionState", "state" to td("connectionStateConnectingToProxy")))
        }
        StandInHub.worker.schedule({
            if (!closed) update(td("updateConnectionState", "state" to td("connectionStateReady")))
        }, 200, TimeUnit.MILLISECONDS)
    }

    private fun me() = td(
        "user", "id" to ME, "first_name" to System.getProperty("user.name", "You").replaceFirstChar { it.uppercase() },
        "last_name" to "", "phone_number" to phone.removePrefix("+"), "status" to td("userStatusEmpty"),
        "type" to td("userTypeRegular"), "have_access" to true,
    )

    private fun announceChats() {
        if (chatsLoaded) return
        chatsLoaded = true
        StandInChat.all().forEach { update(td("updateNewChat", "chat" to chatJson(it))) }
    }

    private fun chat(id: Long) = StandInChat.all().firstOrNull { it.id == id }

    private fun video(chatId: Long, messageId: Long) = chat(chatId)?.messages?.firstOrNull { it.id == messageId }

    /** Newest first, from just before [from] (0 for the newest). */
    private fun older(videos: List<StandInVideo>, from: Long) =
        videos.reversed().filter { from == 0L || it.id < from }

    private fun matches(v: StandInVideo, query: String): Boolean {
        val text = (v.file.name + " " + v.caption).lowercase(Locale.ROOT)
        return query.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotBlank() }.all { it in text }
    }

    private fun searchChat(c: StandInChat, r: JSONObject): JSONObject {
        val filter = r.optJSONObject("filter")?.optString("@type")
        val videosWanted = filter == null || filter == "searchMessagesFilterVideo" || filter == "searchMessagesFilterEmpty"
        val all = if (videosWanted) older(c.videos, 0).filter { matches(it, r.optString("query")) } else emptyList()
        val from = r.optLong("from_message_id")
        val page = all.filter { from == 0L || it.id < from }.take(r.optInt("limit", 50))
        val more = page.isNotEmpty() && all.last().id != page.last().id
        return td(
            "foundChatMessages", "total_count" to all.size, "messages" to JSONArray(page.map(::messageJson)),
            "next_from_message_id" to if (more) page.last().id else 0L,
        )
    }

    private fun searchAll(r: JSONObject): JSONObject {
        // Every served chat is a channel in the main list.
        val scope = r.optJSONObject("chat_type_filter")?.optString("@type")
        val inScope = (scope == null || scope == "searchMessagesChatTypeFilterChannel") &&
            r.optJSONObject("chat_list")?.optString("@type") != "chatListArchive"
        val filter = r.optJSONObject("filter")?.optString("@type")
        val found = if (!inScope || (filter != null && filter != "searchMessagesFilterVideo")) emptyList() else
            StandInChat.all().flatMap { it.videos }.filter { matches(it, r.optString("query")) }
                .sortedWith(compareByDescending<StandInVideo> { it.date }.thenBy { it.chat.id }.thenByDescending { it.id })
        val start = r.optString("offset").toIntOrNull() ?: 0
        val page = found.drop(start).take(r.optInt("limit", 50))
        val next = start + page.size
        return td(
            "foundMessages", "total_count" to found.size, "messages" to JSONArray(page.map(::messageJson)),
            "next_offset" to if (next < found.size) next.toString() else "",
        )
    }

    private fun fileOf(v: StandInVideo): StandInFile {
        val key = v.file.absolutePath
        val id = fileIds.getOrPut(key) { fileIds.size + 1 }
        return files.getOrPut(id) { StandInFile(id, v, filesDir ?: File("tdlib")) }
    }

    private fun chatJson(c: StandInChat): JSONObject {
        val newest = c.videos.maxOfOrNull { it.date } ?: 0
        val main = td("chatListMain")
        return td(
            "chat", "id" to c.id, "title" to c.title,
            "type" to td("chatTypeSupergroup", "supergroup_id" to c.supergroupId, "is_channel" to true),
            "permissions" to td("chatPermissions"),
            "positions" to JSONArray().put(td("chatPosition", "list" to main, "order" to (newest.toLong() shl 20) + (c.id and 0xfffff), "is_pinned" to false)),
            "chat_lists" to JSONArray().put(main),
            "has_protected_content" to c.isProtected,
            "notification_settings" to td("chatNotificationSettings", "use_default_mute_for" to true),
            "available_reactions" to td("chatAvailableReactionsAll", "max_reaction_count" to 11),
            "video_chat" to td("videoChat"),
        )
    }

    private fun supergroupJson(c: StandInChat) = td(
        "supergroup", "id" to c.supergroupId, "member_count" to 1, "is_channel" to true,
        "status" to td("chatMemberStatusMember"),
        "usernames" to c.username?.let { td("usernames", "active_usernames" to JSONArray().put(it), "editable_username" to it) },
    )

    private fun messageJson(v: StandInVideo): JSONObject {
        val file = fileOf(v)
        shown.getOrPut(v.chat.id) { HashSet() } += v.id
        val name = v.file.name
        // A `<video>.jpg` beside the video is its thumbnail, a file of its own as in Telegram.
        val jpg = File(v.file.parentFile, v.file.nameWithoutExtension + ".jpg").takeIf { it.isFile }
        val thumbnail = jpg?.let { javax.imageio.ImageIO.read(it) }?.let { image ->
            td("thumbnail", "format" to td("thumbnailFormatJpeg"), "width" to image.width, "height" to image.height,
                "file" to fileOf(StandInVideo(v.chat, v.id, jpg)).json())
        }
        return td(
            "message", "id" to v.id, "chat_id" to v.chat.id,
            "sender_id" to td("messageSenderChat", "chat_id" to v.chat.id),
            "can_be_saved" to !v.chat.isProtected, "is_channel_post" to true, "date" to v.date,
            "content" to td(
                "messageVideo",
                "video" to td(
                    "video", "duration" to v.probed[0], "width" to v.probed[1], "height" to v.probed[2], "file_name" to name,
                    "mime_type" to StandInChat.VIDEO_TYPES[v.file.extension.lowercase(Locale.ROOT)],
                    "supports_streaming" to true, "thumbnail" to thumbnail, "video" to file.json(),
                ),
                "caption" to td("formattedText", "text" to v.caption, "entities" to JSONArray()),
            ),
        )
    }

    // ---- Saved Messages (the chat with oneself): text messages kept in the served folder, so every
    // client signed in to it, each a device of the same account, sees the same ones ----

    private val savedFile: File? get() = StandInHub.folder?.let { File(it, "saved-messages.json") }

    private fun savedMessages(): MutableList<JSONObject> =
        runCatching { JSONArray(savedFile!!.readText()) }.getOrDefault(JSONArray()).let { a -> MutableList(a.length(), a::getJSONObject) }

    private fun savedChatJson() = td(
        "chat", "id" to ME, "title" to "Saved Messages", "type" to td("chatTypePrivate", "user_id" to ME),
        "permissions" to td("chatPermissions"), "notification_settings" to td("chatNotificationSettings", "use_default_mute_for" to true),
        "available_reactions" to td("chatAvailableReactionsAll", "max_reaction_count" to 11), "video_chat" to td("videoChat"),
    )

    private fun savedJson(m: JSONObject) = td(
        "message", "id" to m.getLong("id"), "chat_id" to ME, "sender_id" to td("messageSenderUser", "user_id" to ME),
        "is_outgoing" to true, "can_be_saved" to true, "date" to m.getInt("date"), "edit_date" to m.optInt("edit_date"),
        "content" to td("messageText", "text" to td("formattedText", "text" to m.getString("text"), "entities" to JSONArray())),
    )

    /** Newest first, those whose text holds the query. */
    private fun searchSaved(r: JSONObject): JSONObject {
        val q = r.optString("query").lowercase(Locale.ROOT)
        val found = savedMessages().filter { q in it.getString("text").lowercase(Locale.ROOT) }.sortedByDescending { it.getLong("id") }
        val from = r.optLong("from_message_id")
        val page = found.filter { from == 0L || it.getLong("id") < from }.take(r.optInt("limit", 50))
        val more = page.isNotEmpty() && found.last() !== page.last()
        return td("foundChatMessages", "total_count" to found.size, "messages" to JSONArray(page.map(::savedJson)),
            "next_from_message_id" to if (more) page.last().getLong("id") else 0L)
    }

    /** A text sent to, or edited in, Saved Messages, with Telegram's limits; the channels take no posts from the user. */
    private fun writeSaved(r: JSONObject, edit: Boolean): JSONObject {
        if (r.optLong("chat_id") != ME) return tdError(400, "Have no rights to send a message")
        val content = r.optJSONObject("input_message_content")
        if (content?.optString("@type") != "inputMessageText") return tdError(400, "The Telegram stand-in takes text messages only")
        val text = content.optJSONObject("text")?.optString("text").orEmpty()
        if (text.isBlank()) return tdError(400, "Message must be non-empty")
        if (text.length > 4096) return tdError(400, "MESSAGE_TOO_LONG")
        val list = savedMessages()
        val now = System.currentTimeMillis() / 1000
        val m = if (!edit) JSONObject().put("id", ((list.maxOfOrNull { it.getLong("id") shr 20 } ?: 0L) + 1) shl 20).put("date", now).also { list += it }
            else list.firstOrNull { it.getLong("id") == r.optLong("message_id") } ?: return tdError(400, "Message not found")
        if (edit && m.getString("text") == text) return tdError(400, "MESSAGE_NOT_MODIFIED")
        m.put("text", text)
        if (edit) m.put("edit_date", now)
        savedFile?.writeText(JSONArray(list).toString())
        return savedJson(m)
    }

    // ---- downloads ----

    private fun download(r: JSONObject, extra: Any?): JSONObject? {
        val priority = r.optInt("priority")
        if (priority !in 1..32) return tdError(400, "Download priority must be in [1;32] range")
        val offset = r.optLong("offset")
        val limit = r.optLong("limit")
        if (offset < 0) return tdError(400, "Download offset must be non-negative")
        if (limit < 0) return tdError(400, "Download limit must be non-negative")
        val f = files[r.optInt("file_id")] ?: return tdError(400, "Invalid file identifier")
        if (f.waiting.isNotEmpty() && (offset != f.offset || limit != f.limit)) {
            // TDLib keeps one download per file: earlier synchronous requests lose theirs.
            f.waiting.forEach { StandInHub.emit(clientId, tdError(200, "Canceled by another downloadFile request"), it) }
            f.waiting.clear()
        }
        f.offset = offset
        f.limit = limit
        if (r.optBoolean("synchronous") && extra != null) f.waiting += extra
        if (f.complete) {
            finish(f)
        } else if (f.step == null) {
            f.step = StandInHub.worker.scheduleWithFixedDelay({ stepOf(f) }, STEP_MS, STEP_MS, TimeUnit.MILLISECONDS)
            update(td("updateFile", "file" to f.json()))
        }
        return if (r.optBoolean("synchronous")) null else f.json()
    }

    /** Copies the next part of [f], as a network part arriving, and says so with updateFile. */
    private fun stepOf(f: StandInFile) {
        if (closed) return stop(f)
        val end = if (f.limit == 0L) f.size else minOf(f.size, f.offset + f.limit)
        // Unlimited downloads fill the gaps before the offset too, until the file is whole.
        val at = f.firstMissing(f.offset, end) ?: if (f.limit == 0L) f.firstMissing(0, f.size) else null
        if (at == null) return finish(f)
        val stop = f.ranges.firstOrNull { it[0] > at }?.get(0) ?: f.size
        runCatching { f.copy(at, minOf(PART_BYTES, stop - at, f.size - at)) }
            .onFailure { StandInHub.log("Could not copy ${f.video.file}: ${it.message}"); return stop(f) }
        update(td("updateFile", "file" to f.json()))
        if (f.complete) finish(f)
    }

    /** The download ended, whole or up to its limit: waiting synchronous requests get the file. */
    private fun finish(f: StandInFile) {
        f.step?.cancel(false)
        f.step = null
        update(td("updateFile", "file" to f.json()))
        f.waiting.forEach { StandInHub.emit(clientId, f.json(), it) }
        f.waiting.clear()
    }

    /** Cancelled: TDLib answers waiting synchronous requests with the file as it stands. */
    private fun stop(f: StandInFile) {
        if (f.step == null && f.waiting.isEmpty()) return
        finish(f)
    }

    private companion object {
        const val VERSION = "1.8.60-standin"
        const val ME = 1_000_001L
        const val PART_BYTES = 512L * 1024
        /** Between two parts of a download; `telronix.telegram.partMs` slows the line (a stream stalls past 20 s). */
        val STEP_MS = System.getProperty("telronix.telegram.partMs")?.toLongOrNull() ?: 20L
        // Where TDLib takes a phone number or a QR request; a pending QR login is not one of them.
        val SIGN_IN_STATES = setOf(
            "authorizationStateWaitPhoneNumber", "authorizationStateWaitCode", "authorizationStateWaitPassword",
            "authorizationStateWaitEmailAddress", "authorizationStateWaitEmailCode",
        )
        const val THIS_SESSION = 1L
        /** The account's other signed-in devices, until ended. */
        val OTHER_DEVICES = listOf(
            listOf("Telegram Android", "11.5.3", "Pixel 8", "Android", "Berlin, Germany"),
            listOf("Telegram Desktop", "5.9.1", "ThinkPad X1", "Windows", "Lisbon, Portugal"),
        )
    }
}
