package com.telronix.desktop.player

import com.telronix.online.NoticeError
import com.telronix.online.OnlineSubtitles
import com.telronix.online.SubtitleHit
import com.telronix.online.SubtitleNotice
import com.telronix.online.SubtitleTarget
import java.io.File
import java.io.IOException

/**
 * Downloads [hit] (named after [target]'s video) and hands the file to [onLoaded], then closes the
 * panel. A failure is shown through [setError] and the panel stays; the rows unblock either way.
 */
internal suspend fun downloadSubtitle(
    searcher: OnlineSubtitles,
    hit: SubtitleHit,
    onLoaded: (File, String) -> Unit,
    onClose: () -> Unit,
    target: SubtitleTarget?,
    setError: (SubtitleNotice?) -> Unit,
    setDownloading: (SubtitleHit?) -> Unit,
) {
    try {
        val file = searcher.download(hit, target)
        onLoaded(file, hit.release.ifBlank { hit.fileName })
        onClose()
    } catch (e: NoticeError) {
        setError(e.notice)
    } catch (_: IOException) {
        setError(SubtitleNotice.Offline)
    } finally {
        setDownloading(null)
    }
}
