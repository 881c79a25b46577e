package com.telronix.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.telronix.data.AddedChat
import com.telronix.data.AddedChats
import com.telronix.data.AddedChoice
import com.telronix.data.ChatSummary
import com.telronix.data.Fuzzy
import com.telronix.data.SettingsStore
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the choose-chats page is open. */
object AddChatsState {
    var open by mutableStateOf(false)

    @JvmName("openChooser")
    fun setOpen(open: Boolean) {
        this.open = open
    }
}

/** Asks from anywhere (a shortcut, a menu) for the choose-chats page; the page [take]s the request. */
object AddChatsRequest {
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()

    fun ask() {
        _pending.value = true
    }

    /** True once per request. */
    fun take(): Boolean = _pending.value.also { _pending.value = false }
}

/**
 * The choice being made on the choose-chats page: the chats ticked (every chat while the user
 * browses all) and the filter typed over the list. Favourites lead the list.
 */
class AddChatsViewModel(settings: SettingsStore) : ViewModel() {
    /** Starred chats, which lead the list. */
    val favourites: StateFlow<Set<Long>> = settings.favorites

    private val _picked = MutableStateFlow((AddedChats.choice.value as? AddedChoice.Some)?.chats?.map { it.id }?.toSet())
    /** The ids ticked; null while every chat is browsed. */
    val picked: StateFlow<Set<Long>?> = _picked.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    fun type(text: String) {
        _query.value = text
    }

    /** Ticks or unticks [chat]; the first tick starts a choice out of [all]. */
    fun toggle(chat: ChatSummary, all: List<ChatSummary>) {
        val now = _picked.value ?: all.map { it.id }.toSet()
        _picked.value = if (chat.id in now) now - chat.id else now + chat.id
    }

    /** Browse every chat again. */
    fun pickAll() {
        _picked.value = null
    }

    /**
     * The list shown: matching the filter, favourites first. The page passes its collected
     * [query], so the list is built again as the filter changes.
     */
    fun rows(all: List<ChatSummary>, starred: Set<Long>, query: String): List<ChatSummary> =
        all.filter { query.isBlank() || Fuzzy.score(it.title, query) > 0 }
            .sortedByDescending { it.id in starred }

    /** Makes the choice the one browsed; ticking nothing means every chat. */
    fun save(all: List<ChatSummary>) {
        val ids = _picked.value
        AddedChats.choose(if (ids == null) emptyList() else all.filter { it.id in ids }.map { AddedChat(it.id, it.title) })
    }
}

fun newAddChatsViewModel(settings: SettingsStore): AddChatsViewModel = AddChatsViewModel(settings)

@JvmName("newAddChatsViewModelOf")
fun SettingsStore.newAddChatsViewModel(): AddChatsViewModel = AddChatsViewModel(this)

/**
 * The choose-chats page: every chat of the main list ([chats]), ticked when browsed. Done keeps the
 * choice and leaves ([onDismiss]); in the launch gate ([isGate]) there is nothing to leave to.
 */
@Composable
fun AddChatsFed(
    @Suppress("UNUSED_PARAMETER") settings: SettingsStore,
    chats: ChatListViewModel,
    addChats: AddChatsViewModel,
    @Suppress("UNUSED_PARAMETER") onSwitchAccount: () -> Unit = {},
    header: @Composable () -> Unit = {},
    isGate: Boolean = false,
    onDismiss: () -> Unit = {},
) {
    val s = LocalStrings.current
    val all by chats.everything.collectAsState()
    val picked by addChats.picked.collectAsState()
    val query by addChats.query.collectAsState()
    val starred by addChats.favourites.collectAsState()
    Surface(Modifier.fillMaxSize(), color = Tone.background) {
        Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            header()
            Text(s.chooseChats, style = MaterialTheme.typography.headlineSmall, color = Tone.text)
            OutlinedTextField(query, addChats::type, Modifier.widthIn(max = 560.dp).fillMaxWidth(), placeholder = { Text(s.chatsSearch) }, singleLine = true)
            LazyColumn(Modifier.weight(1f).widthIn(max = 560.dp).fillMaxWidth()) {
                items(addChats.rows(all, starred, query), key = { it.id }) { chat ->
                    Row(
                        Modifier.fillMaxWidth().clickable { addChats.toggle(chat, all) }.padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(picked?.contains(chat.id) ?: true, { addChats.toggle(chat, all) })
                        ChatAvatar(chat.miniThumbnail, chat.photoFileId, chat.title, 32.dp)
                        Text(chat.title, Modifier.weight(1f), color = Tone.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(chat.kind.label, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = addChats::pickAll) { Text(s.browseSelectAll) }
                if (!isGate) TextButton(onClick = onDismiss) { Text(s.commonCancel) }
                Button(onClick = { addChats.save(all); onDismiss() }) { Text(s.commonDone) }
            }
        }
    }
}
