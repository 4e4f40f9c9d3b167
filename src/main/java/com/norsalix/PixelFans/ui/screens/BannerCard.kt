/*
 * Frames the banner carousel in a card with a light grey 1 dp border, a transparent background and
 * no shadow. It passes the URLs, product ids and click callback to BannerPager unchanged.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norsalix.PixelFans.api.DirectProductItem

@Composable
internal fun BannerCard(
    bannerUrls: List<String>,
    bannerProductIds: List<Int>,
    onProductClick: (DirectProductItem) -> Unit
) {
    // The width fills the parent and the height follows from the 2.5 ratio, so 400 dp wide gives
    // 160 dp tall. The border and the card share a 10 dp radius, so the outline follows the
    // rounded edge.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2.5f)
            .border(
                width = 1.dp,
                color = Color(0xFFDDDDDD),
                shape = RoundedCornerShape(10.dp)
            ),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        BannerPager(
            bannerUrls = bannerUrls,
            bannerProductIds = bannerProductIds,
            onProductClick = onProductClick
        )
    }
}
