/*
 * Turns the online services' states, notices and subtitle hits into text in the interface
 * language, taking every fixed phrase from L. MetaWords covers the two metadata key states and the
 * key message, chosen by whether the build has a key. OnlineWords covers the account status,
 * quota, notices with their second line, the Msone state and a one-line hit summary. status and
 * quota call each other: status passes SignedIn and QuotaUsed to quota, and quota passes any other
 * status back to status. Reset times are shown in the system zone with the interface language's
 * short time format.
 */
package com.telronix.online

import com.telronix.i18n.L
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** The online-metadata key states in words, in the interface language. */
object MetaWords {
    /**
     * The when has no else branch, so a new TmdbState does not compile until it is given words
     * here.
     */
    fun key(state: TmdbState): String = when (state) {
        TmdbState.NoKey -> L.metadataKeyNone
        TmdbState.AppKey -> L.metadataKeyApp
        TmdbState.OwnKey -> L.metadataKeyOwn
        TmdbState.OwnKeyRefused -> L.metadataKeyRefused
    }

    /**
     * AppKey and OwnKey use the same words as in key; only NoKey and OwnKeyRefused have OMDb
     * wording.
     */
    fun omdbKey(state: OmdbState): String = when (state) {
        OmdbState.NoKey -> L.metadataOmdbKeyNone
        OmdbState.AppKey -> L.metadataKeyApp
        OmdbState.OwnKey -> L.metadataKeyOwn
        OmdbState.OwnKeyRefused -> L.metadataOmdbKeyRefused
    }

    /**
     * True gives the app-key message and false the no-key message.
     */
    fun keyMessage(buildHasKey: Boolean): String = if (buildHasKey) L.metadataKeyMessageApp else L.metadataKeyMessageNone

    fun omdbKeyMessage(buildHasKey: Boolean): String = if (buildHasKey) L.metadataOmdbKeyMessageApp else L.metadataOmdbKeyMessageNone
}

/** The subtitle account, notices, Msone and hits in words, in the interface language. */
object OnlineWords {
    /**
     * Expired names the account by its username, and the two signed-in cases go to quota, so the
     * wording of the remaining count is kept in one place.
     */
    fun status(status: OnlineStatus): String = when (status) {
        OnlineStatus.NotInBuild -> L.onlineNotInBuild
        OnlineStatus.Unavailable -> L.onlineUnavailable
        OnlineStatus.SignedOut -> L.onlineSignedOut
        is OnlineStatus.Expired -> L.onlineExpired(status.username)
        is OnlineStatus.FreeQuotaUsed -> L.onlineFreeQuotaUsed
        is OnlineStatus.SignedIn, is OnlineStatus.QuotaUsed -> quota(status)
    }

    /** How many downloads are left today, for a signed-in account. */
    fun quota(status: OnlineStatus): String = when (status) {
        is OnlineStatus.SignedIn -> if (status.remaining < 0) L.onlineQuotaAllowed(status.allowed)
            else L.onlineQuotaLeft(status.remaining, status.allowed)
        is OnlineStatus.QuotaUsed -> L.onlineQuotaUsed(time(status.resetAt))
        else -> status(status)
    }

    /**
     * Failed uses the service's own message as the headline, which is why message returns null for
     * it.
     */
    fun notice(notice: SubtitleNotice): String = when (notice) {
        SubtitleNotice.Offline -> L.onlineOffline
        SubtitleNotice.Busy -> L.onlineBusy
        SubtitleNotice.MsoneBusy -> L.msoneBusy
        SubtitleNotice.Expired -> L.onlineExpiredNotice
        SubtitleNotice.Unavailable -> L.onlineUnavailable
        is SubtitleNotice.MsoneOff -> L.msoneOff
        is SubtitleNotice.Quota -> if (notice.signedIn) L.onlineQuotaNotice else L.onlineFreeQuotaUsed
        is SubtitleNotice.Failed -> notice.message
    }

    /** The line under a notice: what to do about it, or what the service said; null when nothing helps. */
    fun message(notice: SubtitleNotice): String? = when (notice) {
        // MsoneOff shows the service's text only when it is not blank; Quota passes the reset time
        // and the negation of signedIn, so a viewer who is not signed in gets true.
        SubtitleNotice.Offline -> L.onlineOfflineMessage
        SubtitleNotice.Busy, SubtitleNotice.MsoneBusy -> L.onlineBusyMessage
        SubtitleNotice.Expired -> L.onlineExpiredMessage
        is SubtitleNotice.MsoneOff -> notice.message.ifBlank { null }
        is SubtitleNotice.Quota -> L.onlineQuotaMessage(time(notice.resetAt), !notice.signedIn)
        SubtitleNotice.Unavailable, is SubtitleNotice.Failed -> null
    }

    /**
     * Off and Busy use the same phrases as the MsoneOff and MsoneBusy notices.
     */
    fun msoneState(state: MsoneState): String = when (state) {
        MsoneState.Unknown -> L.msoneUnknown
        MsoneState.On -> L.msoneOn
        MsoneState.Off -> L.msoneOff
        MsoneState.Busy -> L.msoneBusy
    }

    /** "English · OpenSubtitles · 1,204 downloads · made for this file". */
    fun hitDetail(hit: SubtitleHit): String = listOfNotNull(
        L.formatter.trackLanguage(hit.language) ?: hit.language.uppercase(),
        hit.provider.name,
        hit.downloads.takeIf { it > 0 }?.let { L.onlineHitDownloads(it) },
        L.onlineHitHashMatch.takeIf { hit.hashMatch },
        L.onlineHitMachine.takeIf { hit.machine },
    ).joinToString(" · ")

    /** A reset time as the viewer's clock shows it. */
    private fun time(at: Long): String = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag(L.tag)).format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()))
}
