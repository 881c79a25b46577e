package com.telronix.data

import com.telronix.i18n.L

/** The update texts that carry a version or a reason, for the popup, the Settings row and notices. */
object UpdateWords {
    val UPDATE_NOW: String get() = L.updateNow
    val TRY_AGAIN: String get() = L.commonTryAgain

    /** The popup's title; a skipped version says so, since the viewer opened it from Settings. */
    fun title(release: Release, skipped: Boolean): String =
        if (skipped) L.updateTitleSkipped(release.version) else L.updateTitle(release.version)

    fun youHave(installed: String): String = L.settingsAppVersion(installed)

    /** The Settings row that opens the popup for [release]. */
    fun settingsRow(release: Release): String = "${L.updateNavItem}: ${release.version}"

    internal fun checkFailed(e: Exception): String =
        L.updateCheckFailed(e.message?.takeIf { it.isNotBlank() })
}

/** The native notice for a new version: posted once per version, never for a skipped one. */
object UpdateAlerts {
    /**
     * The release to announce, or null: one is [UpdateState.Available], not skipped (in the state
     * or as [skipped]), not yet [alerted], update notes are [wanted], and the window isn't [focused]
     * (a focused window shows its own popup).
     */
    fun due(state: UpdateState, alerted: String, skipped: String, wanted: Boolean, focused: Boolean): Release? {
        val offer = state as? UpdateState.Available ?: return null
        val version = offer.release.version
        return offer.release.takeIf { wanted && !focused && !offer.skipped && version != skipped && version != alerted }
    }

    /** Title and body of the notice. */
    fun words(release: Release): Pair<String, String> =
        L.updateNavItem to (release.points.firstOrNull()?.let { "${release.version}: $it" } ?: L.updateReadyToInstall(release.version))
}
