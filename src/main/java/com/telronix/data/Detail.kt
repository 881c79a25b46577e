package com.telronix.data

/** What the detail pane can do with a video. */
enum class DetailAction {
    Play, Resume, StartOver,
    Download, SaveToDownloads, CancelDownload, InDownloads, OpenElsewhere,
    MarkWatched, MarkUnwatched, AddWatchLater, RemoveWatchLater,
    OpenChat, CommentVideos, CopyLink, Share, SelectVideos, ExportCopy,
    RemoveFromHistory, RemoveDownload,
    Rename, ChoosePoster, SplitCopy, JoinCopies, WrongMatch, UseMatch,
}

/** Where a video stands, as far as the detail pane's actions care. */
data class DetailContext(
    /** The chat lets the file be saved (content protection is off). */
    val copyAvailable: Boolean,
    /** Where the viewer stopped; 0 when it wasn't started. */
    val positionMs: Long,
    val watched: Boolean,
    /** On the Watch later list. */
    val remembered: Boolean,
    /** Downloaded into the app's Downloads. */
    val savedLocally: Boolean,
    /** Another copy of the same film is downloaded. */
    val heldElsewhere: Boolean,
    /** The whole file is in TDLib's cache already. */
    val onThisDevice: Boolean,
    val downloading: Boolean,
    /** Opened from a list that can select videos. */
    val inDetail: Boolean,
    val homeBrowsing: Boolean,
    val rowsAvailable: Boolean,
    /** Opened away from the video's own chat. */
    val inOtherChat: Boolean,
    val canGoToOtherChat: Boolean,
    /** Several copies of the film were posted. */
    val hasVariants: Boolean,
    /** The user split this copy off as a film of its own. */
    val ownFilm: Boolean,
    /** Online details were found for the title. */
    val matched: Boolean,
    val wrongMatch: Boolean,
    /** Videos in the post's comments. */
    val comments: Int,
    /** The downloads drive has room for the file. */
    val hasRoom: Boolean,
    /** Titles may be corrected by hand. */
    val corrections: Boolean,
)

/** The actions the detail pane offers, in the order it lists them. */
object DetailActions {
    fun of(c: DetailContext): List<DetailAction> = buildList {
        if (c.positionMs > 0 && !c.watched) addAll(listOf(DetailAction.Resume, DetailAction.StartOver)) else add(DetailAction.Play)
        when {
            c.downloading -> add(DetailAction.CancelDownload)
            // A protected chat's files stay in Telegram: they stream, but are never saved.
            c.savedLocally || c.heldElsewhere || !c.copyAvailable -> {}
            c.onThisDevice -> add(DetailAction.SaveToDownloads)
            c.hasRoom -> add(DetailAction.Download)
        }
        if (c.savedLocally || c.heldElsewhere) add(DetailAction.InDownloads)
        if (c.savedLocally || (c.onThisDevice && c.copyAvailable)) add(DetailAction.OpenElsewhere)
        add(if (c.watched) DetailAction.MarkUnwatched else DetailAction.MarkWatched)
        add(if (c.remembered) DetailAction.RemoveWatchLater else DetailAction.AddWatchLater)
        if (c.inOtherChat && c.canGoToOtherChat) add(DetailAction.OpenChat)
        if (c.comments > 0) add(DetailAction.CommentVideos)
        add(DetailAction.CopyLink)
        if (c.copyAvailable) add(DetailAction.Share)
        if (c.inDetail && c.rowsAvailable) add(DetailAction.SelectVideos)
        if (c.savedLocally && c.copyAvailable) add(DetailAction.ExportCopy)
        if (c.positionMs > 0 || c.watched) add(DetailAction.RemoveFromHistory)
        if (c.savedLocally) add(DetailAction.RemoveDownload)
        if (c.corrections) {
            add(DetailAction.Rename)
            add(DetailAction.ChoosePoster)
            if (c.ownFilm) add(DetailAction.JoinCopies) else if (c.hasVariants) add(DetailAction.SplitCopy)
            if (c.wrongMatch) add(DetailAction.UseMatch) else if (c.matched) add(DetailAction.WrongMatch)
        }
    }
}
