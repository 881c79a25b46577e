/*
 * Draws the content of a profile button as a composable function of a color. It places a ring
 * around either the account's avatar or a placeholder icon when no account is given. It can also
 * add a small dot in the corner. The ring fades to the accent color while the button is open or
 * hovered.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telronix.data.Account
import com.telronix.ui.browse.ChatAvatar
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone

internal class ProfileButtonContent(
    private val hovered: Boolean,
    private val open: Boolean,
    private val profile: Account?,
    private val showDot: Boolean,
) : @Composable (Color) -> Unit {
    @Composable
    override fun invoke(tint: Color) {
        // Animated with Motion.standard(150), so the ring fades in and out instead of switching at
        // once.
        val ringColor by animateColorAsState(
            if (open || hovered) Tone.accent else Color.Transparent,
            Motion.standard(150),
            label = "profileRing",
        )
        // The box is always PICTURE + 6 dp. The 2 dp border therefore sits 1 dp outside each side
        // of the centered picture, and the layout does not change when the ring appears.
        Box(
            Modifier
                .size(PICTURE + 6.dp)
                .border(2.dp, ringColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (profile != null) {
                ChatAvatar(
                    profile.miniThumbnail,
                    profile.photoFileId,
                    profile.name,
                    PICTURE,
                )
            } else {
                // A neutral circle the same size as the avatar stands in, so the button keeps its
                // size. The icon is 70% of PICTURE.
                Box(
                    Modifier
                        .size(PICTURE)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainerHighest),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        TmIcons.account,
                        null,
                        Modifier.size(PICTURE * 0.7f),
                        tint = Tone.muted,
                    )
                }
            }
            // Aligned to the top-end corner over the ring. The 1.5 dp border in the menu color
            // sets the dot apart from the avatar behind it.
            if (showDot) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(Tone.caution)
                        .border(1.5.dp, FloatingTone.menu, CircleShape),
                )
            }
        }
    }
}
