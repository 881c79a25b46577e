/*
 * Gives each icon use in the app one stable name on a single object, each pointing at a Material
 * vector, so screens write `TmIcons.x` rather than Material's own names and a glyph can be swapped
 * in one place. Every field is assigned when `TmIcons` is first touched, so that first touch
 * builds every vector listed here. After that, reads from Kotlin or Java are plain static field
 * loads.
 */
package com.telronix.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Audiotrack
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ColorLens
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.FilterNone
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Minimize
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Subtitles
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's icons, one name per use, mapped onto Material icons. Capitalised names are the filled
 * glyphs used by settings rows and the TV bar; lower-case names are the outlined glyphs used
 * elsewhere. Fields rather than getters: `Account` and `account` would both compile to
 * `getAccount()`.
 */
object TmIcons {
    /**
     * About twenty names here, such as `Account` and `account`, differ only in the case of the
     * first letter. Changing one side of such a pair changes only that style and leaves the other
     * as it was, so both sides need checking when a glyph is swapped.
     */
    @JvmField val Account: ImageVector = Icons.Filled.AccountCircle
    @JvmField val Archive: ImageVector = Icons.Filled.Archive
    /**
     * The AutoMirrored glyphs, this one and the others taken from `Icons.AutoMirrored`, are
     * flipped by Compose in right-to-left layouts. That way the arrow points toward the start or
     * end edge rather than a fixed side.
     */
    @JvmField val ArrowBack: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    @JvmField val ArrowForward: ImageVector = Icons.AutoMirrored.Filled.ArrowForward
    /**
     * Callers use the field's name, not the Material one. `Bell` is Material's `Notifications`
     * glyph, so a search for the glyph's Material name will not find the places it is used.
     */
    @JvmField val Bell: ImageVector = Icons.Filled.Notifications
    @JvmField val Bug: ImageVector = Icons.Filled.BugReport
    /**
     * `Chats` and `chats` are the single-bubble `Chat` glyph, while `chatsMany` below is the
     * separate `Forum` glyph.
     */
    @JvmField val Chats: ImageVector = Icons.AutoMirrored.Filled.Chat
    @JvmField val Checklist: ImageVector = Icons.Filled.Checklist
    @JvmField val ChevronRight: ImageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight
    @JvmField val Delete: ImageVector = Icons.Filled.Delete
    @JvmField val Download: ImageVector = Icons.Filled.Download
    /**
     * `Favorite` is the solid heart, but `favorite` below maps to `FavoriteBorder`, the hollow
     * one. The two differ in fill, not only in outline weight.
     */
    @JvmField val Favorite: ImageVector = Icons.Filled.Favorite
    @JvmField val Folder: ImageVector = Icons.Filled.Folder
    @JvmField val Gavel: ImageVector = Icons.Filled.Gavel
    @JvmField val Help: ImageVector = Icons.AutoMirrored.Filled.Help
    @JvmField val Home: ImageVector = Icons.Filled.Home
    @JvmField val Info: ImageVector = Icons.Filled.Info
    /**
     * `List` here is a field, so inside this object it names the vector as a value. The collection
     * type `List` still resolves as a type.
     */
    @JvmField val List: ImageVector = Icons.AutoMirrored.Filled.List
    @JvmField val Lock: ImageVector = Icons.Filled.Lock
    /**
     * `Logs` is drawn with Material's `Description` glyph; no Material icon with that name is
     * used.
     */
    @JvmField val Logs: ImageVector = Icons.Filled.Description
    /**
     * `PureBlack` is drawn with the `DarkMode` glyph.
     */
    @JvmField val PureBlack: ImageVector = Icons.Filled.DarkMode
    @JvmField val Refresh: ImageVector = Icons.Filled.Refresh
    @JvmField val Search: ImageVector = Icons.Filled.Search
    /**
     * Although its name is capitalised, this is `Icons.Filled.StarOutline`, the hollow star from
     * the filled set. `starOutline` takes the same shape from the outlined set.
     */
    @JvmField val StarOutline: ImageVector = Icons.Filled.StarOutline
    /**
     * `Warning` is the filled `Warning` triangle, whereas `warning` below is `WarningAmber` from
     * the outlined set, a different glyph rather than the same one in another style.
     */
    @JvmField val Warning: ImageVector = Icons.Filled.Warning
    @JvmField val Wifi: ImageVector = Icons.Filled.Wifi
    /**
     * The lower-case, outlined names begin here. `accent` is drawn with `ColorLens`, `palette`
     * with `Palette` and `theme` with `Contrast`, so these three colour-related rows each get a
     * distinct glyph.
     */
    @JvmField val accent: ImageVector = Icons.Outlined.ColorLens
    @JvmField val account: ImageVector = Icons.Outlined.AccountCircle
    @JvmField val add: ImageVector = Icons.Outlined.Add
    @JvmField val archive: ImageVector = Icons.Outlined.Archive
    @JvmField val arrowBack: ImageVector = Icons.AutoMirrored.Outlined.ArrowBack
    @JvmField val audio: ImageVector = Icons.Outlined.Audiotrack
    @JvmField val bell: ImageVector = Icons.Outlined.Notifications
    @JvmField val channel: ImageVector = Icons.Outlined.Campaign
    @JvmField val chats: ImageVector = Icons.AutoMirrored.Outlined.Chat
    /**
     * `chatsMany` is `Forum`, the two-bubble glyph, which keeps it distinct from the single-bubble
     * `chats` above.
     */
    @JvmField val chatsMany: ImageVector = Icons.Outlined.Forum
    @JvmField val check: ImageVector = Icons.Outlined.Check
    @JvmField val checklist: ImageVector = Icons.Outlined.Checklist
    @JvmField val chevronDown: ImageVector = Icons.Outlined.ExpandMore
    /**
     * `chevronLeft` exists only in the outlined style, while the filled set here has only
     * `ChevronRight`. A filled left chevron would need a new field.
     */
    @JvmField val chevronLeft: ImageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft
    @JvmField val chevronRight: ImageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight
    /**
     * `clock` is Material's `Schedule` glyph.
     */
    @JvmField val clock: ImageVector = Icons.Outlined.Schedule
    @JvmField val close: ImageVector = Icons.Outlined.Close
    @JvmField val delete: ImageVector = Icons.Outlined.Delete
    @JvmField val download: ImageVector = Icons.Outlined.Download
    @JvmField val edit: ImageVector = Icons.Outlined.Edit
    @JvmField val email: ImageVector = Icons.Outlined.Email
    @JvmField val episodes: ImageVector = Icons.Outlined.VideoLibrary
    @JvmField val favorite: ImageVector = Icons.Outlined.FavoriteBorder
    /**
     * `filterHorizontal` is `FilterList`, the stacked-lines glyph, not a funnel.
     */
    @JvmField val filterHorizontal: ImageVector = Icons.Outlined.FilterList
    @JvmField val folder: ImageVector = Icons.Outlined.Folder
    @JvmField val folderOpen: ImageVector = Icons.Outlined.FolderOpen
    /**
     * `frames` is drawn with the `Movie` glyph, and `episodes` above with `VideoLibrary`.
     */
    @JvmField val frames: ImageVector = Icons.Outlined.Movie
    @JvmField val fullscreen: ImageVector = Icons.Outlined.Fullscreen
    @JvmField val gavel: ImageVector = Icons.Outlined.Gavel
    @JvmField val grid: ImageVector = Icons.Outlined.GridView
    @JvmField val group: ImageVector = Icons.Outlined.Group
    @JvmField val history: ImageVector = Icons.Outlined.History
    @JvmField val home: ImageVector = Icons.Outlined.Home
    @JvmField val image: ImageVector = Icons.Outlined.Image
    @JvmField val info: ImageVector = Icons.Outlined.Info
    @JvmField val language: ImageVector = Icons.Outlined.Language
    @JvmField val list: ImageVector = Icons.AutoMirrored.Outlined.List
    @JvmField val lock: ImageVector = Icons.Outlined.Lock
    /**
     * `openExternal` is the AutoMirrored `OpenInNew`, so its arrow flips with the layout direction
     * like the other AutoMirrored glyphs.
     */
    @JvmField val openExternal: ImageVector = Icons.AutoMirrored.Outlined.OpenInNew
    @JvmField val palette: ImageVector = Icons.Outlined.Palette
    @JvmField val phone: ImageVector = Icons.Outlined.Phone
    @JvmField val pin: ImageVector = Icons.Outlined.PushPin
    /**
     * `play` is the outlined `PlayArrow`. No filled play glyph is listed.
     */
    @JvmField val play: ImageVector = Icons.Outlined.PlayArrow
    @JvmField val refresh: ImageVector = Icons.Outlined.Refresh
    @JvmField val remove: ImageVector = Icons.Outlined.Remove
    @JvmField val search: ImageVector = Icons.Outlined.Search
    @JvmField val send: ImageVector = Icons.AutoMirrored.Outlined.Send
    @JvmField val settings: ImageVector = Icons.Outlined.Settings
    @JvmField val sort: ImageVector = Icons.AutoMirrored.Outlined.Sort
    /**
     * `star` is the only lower-case field that takes a Filled glyph. Set beside `starOutline`, it
     * gives a solid and a hollow star of the same outline weight.
     */
    @JvmField val star: ImageVector = Icons.Filled.Star
    @JvmField val starOutline: ImageVector = Icons.Outlined.StarOutline
    @JvmField val subtitles: ImageVector = Icons.Outlined.Subtitles
    @JvmField val textSize: ImageVector = Icons.Outlined.FormatSize
    @JvmField val theme: ImageVector = Icons.Outlined.Contrast
    @JvmField val tv: ImageVector = Icons.Outlined.Tv
    /**
     * `visibilityOff` is the only visibility glyph here. No matching `visibility` field is listed.
     */
    @JvmField val visibilityOff: ImageVector = Icons.Outlined.VisibilityOff
    @JvmField val volumeUp: ImageVector = Icons.AutoMirrored.Outlined.VolumeUp
    @JvmField val warning: ImageVector = Icons.Outlined.WarningAmber
    /**
     * `windowClose` is the same `Icons.Outlined.Close` vector as `close`. Changing either field
     * leaves the other untouched.
     */
    @JvmField val windowClose: ImageVector = Icons.Outlined.Close
    /**
     * `windowMaximize` is `CropSquare` and `windowRestore` below is `FilterNone`, two different
     * glyphs, so the two window states stay apart at a glance.
     */
    @JvmField val windowMaximize: ImageVector = Icons.Outlined.CropSquare
    /**
     * `windowMinimize` is `Minimize`, the low bar glyph, which is distinct from `remove`'s centred
     * `Remove` bar.
     */
    @JvmField val windowMinimize: ImageVector = Icons.Outlined.Minimize
    @JvmField val windowRestore: ImageVector = Icons.Outlined.FilterNone
}
