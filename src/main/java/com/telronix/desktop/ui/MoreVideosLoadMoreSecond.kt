/*
 * Function object; every invocation forwards straight to loadMore on the held PagedVideos.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.PagedVideos

private class MoreVideosLoadMoreSecond(private val videos: PagedVideos) : () -> Unit {
    override fun invoke() = videos.loadMore()
}
