/*
 * Draws a small pill-shaped chip with an artist's name followed by a circular avatar, sized to fit
 * the width a parent BoxWithConstraints allows. The caller builds the class with the two nullable
 * strings and then invokes it with that constraint scope. invoke reads scope.maxWidth once and
 * caps the name's width so the avatar always keeps its full size beside it. A null or blank name
 * or avatar URL drops that element, and its share of the width arithmetic, together.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter

/** Artist chip: the artist name and avatar inside a rounded pill. */

internal class StoreArtistInfo(
    private val artistAvatarUrl: String?,
    private val artistName: String?,
) {
    /**
     * Called as StoreArtistInfo(...)(this) from inside a BoxWithConstraints. Only scope.maxWidth
     * is read from the scope, and it drives every width limit below.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The 21dp avatar sits vertically centred in the 22dp chip, so it nearly fills the pill's
        // height.
        val avatarSize = 21.dp
        // Used only as the name's start inset and in the name's width subtraction. Nothing in the
        // row is actually offset by it.
        val overlapOffset = 6.dp
        val chipHeight = 22.dp
        val chipTextSpacing = 2.dp
        // The whole width budget comes from the parent's constraint. In a narrow box, the name
        // shrinks to zero before the avatar is affected.
        val maxCardWidth = scope.maxWidth
        // Width left for the name once the avatar, spacer and start padding are taken off
        val contentMaxWidth = maxCardWidth
            .minus(if (!artistAvatarUrl.isNullOrBlank()) avatarSize else 0.dp)
            .minus(if (!artistAvatarUrl.isNullOrBlank() && !artistName.isNullOrBlank()) chipTextSpacing else 0.dp)
        // Example: a 120dp-wide box holding both avatar and name gives 120 - 21 - 2 = 97dp, minus
        // 6dp, which is 91dp for the name. Clamping at zero stops a negative width when the box is
        // narrower than the avatar.
        val artistNameMaxWidth = (contentMaxWidth - if (!artistName.isNullOrBlank()) overlapOffset else 0.dp)
            .coerceAtLeast(0.dp)

        // A 999dp corner radius is clamped to half the 22dp height, so the chip always draws as a
        // pill.
        Row(
            modifier = Modifier
                .height(chipHeight)
                .shadow(elevation = 0.5.dp, shape = RoundedCornerShape(999.dp))
                .background(Color(0xFFFAFAFA), RoundedCornerShape(999.dp))
                .border(0.5.dp, Color(0x14000000), RoundedCornerShape(999.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name is emitted first, so the avatar always ends up at the right end of the
            // chip.
            if (!artistName.isNullOrBlank()) {
                // widthIn comes before padding, so the 6dp start inset counts inside the capped
                // width.
                Text(
                    text = artistName,
                    modifier = Modifier
                        .widthIn(max = artistNameMaxWidth)
                        .padding(start = overlapOffset),
                    color = Color(0xFF666666),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        lineHeight = 10.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
            // The same isNullOrBlank test gates the avatar subtraction in contentMaxWidth, so the
            // layout and the width math never disagree.
            if (!artistAvatarUrl.isNullOrBlank()) {
                val avatarPainter = rememberAsyncImagePainter(
                    model = if (artistAvatarUrl.startsWith("http")) artistAvatarUrl else "https://$artistAvatarUrl",
                )
                // The spacer appears only when both name and avatar show, which matches the width
                // calculation above.
                if (!artistName.isNullOrBlank()) {
                    // The spacer's 2dp is the chipTextSpacing already subtracted in
                    // contentMaxWidth.
                    Spacer(modifier = Modifier.width(chipTextSpacing))
                }
                // The shadow is drawn unclipped first, and the image is then clipped to a circle.
                Image(
                    painter = avatarPainter,
                    contentDescription = "作者头像",
                    modifier = Modifier
                        .size(avatarSize)
                        .shadow(elevation = 0.5.dp, shape = CircleShape, clip = false)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
