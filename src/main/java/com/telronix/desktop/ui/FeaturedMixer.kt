/*
 * Passes the fresh and resumable picks to HomeFeatured.mix, sending a null fresh list as an empty
 * one.
 */
package com.telronix.desktop.ui

import com.telronix.data.FeaturedPick
import com.telronix.data.HomeFeatured

internal class FeaturedMixer(
    private val fresh: List<FeaturedPick>?,
    private val resumable: List<FeaturedPick>,
    private val keys: Set<String>,
) {
    suspend operator fun invoke(): List<FeaturedPick> = HomeFeatured.mix(
        fresh = fresh ?: emptyList(),
        resumable = resumable.map { it.item },
        isNoId = { it.key in keys },
    )
}
