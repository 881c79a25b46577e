/*
 * Checks the update rules: version ordering, which release is chosen for a channel and package,
 * and when an alert is due.
 */
package com.telronix.data

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class UpdateRulesTest {
    @Test
    fun versionsCompareByNumberAndPreReleasesComeFirst() {
        // Parts compare as numbers: 10 beats 9, though as text "10" sorts before "9".
        assertTrue(Versions.compare("1.28.10", "1.28.9") > 0)
        // A pre-release sorts before its final release.
        assertTrue(Versions.compare("1.29.0-beta.2", "1.29.0") < 0)
        assertTrue(Versions.compare("1.29.0-beta.10", "1.29.0-beta.2") > 0)
        // A leading v and a missing patch number do not change the version.
        assertEquals(0, Versions.compare("v1.28", "1.28.0"))
    }

    @Test
    fun theNewestReleaseOfThisChannelAndPackageIsChosen() {
        val releases = listOf(
            Release("1.29.0", "p", assets = mapOf("linux-deb" to ReleaseAsset("u", 1))),
            Release("1.30.0-beta.1", "p", assets = mapOf("linux-deb" to ReleaseAsset("u", 1)), test = true),
            Release("1.31.0", "p", assets = mapOf("windows-msi" to ReleaseAsset("u", 1))),
        )
        val linux = { r: Release -> UpdateFeed.hasDesktopPackage(r, "linux") }
        // 1.31.0 has no linux package and the beta is for testers, so 1.29.0 wins.
        assertEquals("1.29.0", Updates.choose(releases, "1.28.4", test = false, linux)?.version)
        assertEquals("1.30.0-beta.1", Updates.choose(releases, "1.28.4", test = true, linux)?.version)
        // Nothing newer than the installed 1.29.0 fits, so no release is chosen.
        assertNull(Updates.choose(releases, "1.29.0", test = false, linux))
    }

    @Test
    fun anUpdateIsAnnouncedOncePerVersionAndNeverWhenSkipped() {
        val release = Release("1.29.0", "p")
        val offered = UpdateState.Available(release, skipped = false)
        // Already alerted for 1.28.9, so 1.29.0 is still due.
        assertEquals(release, UpdateAlerts.due(offered, alerted = "1.28.9", skipped = "", wanted = true, focused = false))
        assertNull(UpdateAlerts.due(offered, alerted = "1.29.0", skipped = "", wanted = true, focused = false))
        // A skipped version is never due, even if no alert was shown yet.
        assertNull(UpdateAlerts.due(offered, alerted = "", skipped = "1.29.0", wanted = true, focused = false))
    }
}
