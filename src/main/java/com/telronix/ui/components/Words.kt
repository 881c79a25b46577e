package com.telronix.ui.components

import com.telronix.i18n.Messages

// Texts these components show that the message table does not have yet. They are English-only
// until the table gains members of the same names, which then take over (a member always wins
// over an extension), and these can go.

internal val Messages.scrollToTop: String get() = "Back to top"
internal val Messages.chooseChats: String get() = "Choose chats"
internal val Messages.viewingWatching: String get() = "Watching"
internal val Messages.viewingWatched: String get() = "Watched"
internal val Messages.brandTagline: String get() = "Videos from your Telegram chats"
internal val Messages.storageUsedBy: String get() = "Used by the app"
internal val Messages.storageFree: String get() = "Free on this drive"
internal val Messages.storageMeasuring: String get() = "Measuring…"
internal val Messages.storageNothingToFree: String get() = "Nothing to free up"
internal val Messages.storageDownloads: String get() = "Downloads"
internal val Messages.storageUnfinished: String get() = "Unfinished"
internal val Messages.storageCache: String get() = "Watch cache"
internal val Messages.storagePictures: String get() = "Pictures"
internal val Messages.accentCustom: String get() = "Custom colour"
