// Stand-in for mediamp's org.openani.mediamp.metadata.MediaProperties (the library is not served).
package org.openani.mediamp.metadata

/** What the renderer learnt about the opened media; null where it does not know. */
data class MediaProperties(
    val durationMillis: Long?,
    val videoWidth: Int?,
    val videoHeight: Int?,
)
