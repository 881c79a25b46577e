package com.telronix.ui.browse

import com.telronix.data.AddedChoice
import com.telronix.i18n.Messages

/** The Chosen chats row's detail: every chat, or the chosen titles (two at most, then a count). */
fun chosenChatsDetail(choice: AddedChoice, s: Messages): String = when (choice) {
    AddedChoice.All -> s.pickerRowAll
    is AddedChoice.Some -> if (choice.chats.size <= 2) choice.chats.joinToString(", ") { it.title } else s.pickerRowChosen(choice.chats.size)
}
