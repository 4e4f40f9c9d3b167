/*
 * Renders one product card for the store grid. The top is a cover whose height follows the loaded
 * image's proportions, with an optional exclusive watermark and a sold-count badge over it. Below
 * come the title and a price row, which can carry the artist chip. StoreGoodsCard wraps a
 * clickable Material card and passes its values to StoreGoodsCardBody, which is built on each
 * composition and invoked inside the card. The body hands the artist fields to StoreArtistInfo
 * inside a weighted BoxWithConstraints, so the chip gets only the width left after the price.
 * Every input is nullable; a missing value drops its element, except the cover, which becomes a
 * grey square.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import com.norsalix.PixelFans.R

/**
 * The parameter order is title, onePrice, coverUrl, exclusive, buyCount, artistName,
 * artistAvatarUrl. StoreGoodsCard passes its arguments positionally in exactly this order, so
 * reordering here silently swaps values.
 */
internal class StoreGoodsCardBody(
    private val title: String?,
    private val onePrice: String?,
    private val coverUrl: String?,
    private val exclusive: Int?,
    private val buyCount: Int?,
    private val artistName: String?,
    private val artistAvatarUrl: String?
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // All content stacks in this full-width Column. The cover Box comes first, so the badges
        // align against the cover's bounds only.
        Column(Modifier.fillMaxWidth()) {
        // Cover with badges
        Box(Modifier.fillMaxWidth()) {
            if (!coverUrl.isNullOrBlank()) {
                val full = if (coverUrl.startsWith("http")) coverUrl else "https://" + coverUrl
                // Reading painter.state during composition makes the card recompose once loading
                // finishes, which is when the aspect ratio below changes.
                val painter = rememberAsyncImagePainter(model = full)
                val st = painter.state
                // Ratio stays 1f until the image has loaded, so the card starts square and then
                // resizes. A 800x600 image gives 800/600 ≈ 1.33. A width or height of zero or less
                // also falls back to 1f, because aspectRatio only accepts a positive value.
                val ar = if (st is AsyncImagePainter.State.Success) {
                    // The loaded drawable's intrinsic size is the source of the ratio. For a
                    // bitmap this is its pixel size.
                    val d = st.result.drawable
                    val w = d.intrinsicWidth
                    val h = d.intrinsicHeight
                    if (w > 0 && h > 0) w.toFloat() / h.toFloat() else 1f
                } else 1f

                // Once the ratio matches the image, Fit fills the full width without bars. While
                // the ratio is still 1f, the placeholder square holds the space.
                Image(
                    painter = painter,
                    contentDescription = "商品图",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(ar),
                    contentScale = ContentScale.Fit
                )
            } else {
                // A null or blank cover gets a grey square, the same 1:1 shape the image has while
                // loading.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(Color(0xFFF0F0F0))
                )
            }
            // Only the exact value 1 shows the watermark. Null and every other value hide it.
            if (exclusive == 1) {
                // The negative y offset lifts the watermark above the cover's top edge. The Box
                // does not clip, so it overhangs the cover.
                Image(
                    painter = painterResource(id = R.drawable.ic_watermark_exclusive),
                    contentDescription = "独家水印",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(y = (-22.5).dp)
                        .size(64.dp)
                )
            }
            // 已售数量标签（右下角）
            val b = buyCount ?: 0
            // A null count is treated as 0. Zero or a negative count hides the sold label.
            if (b > 0) {
                // Only the top-left corner is rounded, so the badge sits flush in the cover's
                // bottom-right corner.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .background(Color(0x66666666), shape = RoundedCornerShape(2.7.dp, 0.dp, 0.dp, 0.dp))
                        .padding(horizontal = 3.dp, vertical = 1.dp)
                ) {
                    // Line height equal to the font size, plus no font padding, keeps the 8sp
                    // badge tight around the text.
                    Text(
                        text = "已售 " + b,
                        color = Color.White,
                        fontSize = 8.sp,
                        maxLines = 1,
                        softWrap = false,
                        style = TextStyle(
                            lineHeight = 8.sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
        }

        // This 2dp gap under the cover is always present, even when there is no title.
        Spacer(Modifier.height(2.dp))

        // Title (single line)
        if (!title.isNullOrBlank()) {
            // The title is limited to one line, with the same 7dp side inset as the price row so
            // the two line up.
            Text(
                text = title,
                color = Color(0xFF333333),
                fontSize = 13.sp,
                maxLines = 1,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 7.dp)
            )
            // The 1dp gap exists only when a title is shown.
            Spacer(Modifier.height(1.dp))
        }

        // Price (left) + Right-side metadata (artistAvatar + artistName) if exists
        if (!onePrice.isNullOrBlank()) {
            // The trimmed text is shown as given with no number formatting. For example, "12.50"
            // renders as "￥12.50", with the sign at 13sp and the digits at 19sp.
            val rawP = onePrice.trim()
            // The two sizes make the currency sign smaller than the amount beside it.
            val currencySize = 13.sp
            val numberSize = 19.sp
            
            // The row fills the card width so the weighted artist box can take whatever the price
            // leaves over.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The price Text is unweighted, so it is measured at its natural width before the
                // weighted artist box gets the remainder.
                Text(
                    text = buildAnnotatedString {
                        withStyle(SpanStyle(fontSize = currencySize)) { append("￥") }
                        withStyle(SpanStyle(fontSize = numberSize)) { append(rawP) }
                    },
                    color = Color(0xFF000000),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // 当有右侧信息时，让其占据剩余空间，头像+名字整体右对齐
                if ((!artistName.isNullOrBlank()) || (!artistAvatarUrl.isNullOrBlank())) {
                    Spacer(Modifier.width(4.dp))
                    // The weight takes the width left after the price, so the avatar and name
                    // align to the right edge. Artist info only appears when a price is shown.
                    BoxWithConstraints(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        // Builds the chip and invokes it with this BoxWithConstraintsScope, giving
                        // it the weighted box's maxWidth as its budget.
                        StoreArtistInfo(artistAvatarUrl = artistAvatarUrl, artistName = artistName)(this)
                    }
                }
            }
            Spacer(Modifier.height(7.dp))
        } else {
            // Both branches end with the same 7dp gap, so the card's bottom spacing does not
            // depend on the price.
            Spacer(Modifier.height(7.dp))
        }
        }
    }
}

/** 商城商品卡片：白色圆角卡片，内容由 [StoreGoodsCardBody] 绘制，点击整张卡片打开作品。 */
@Composable
internal fun StoreGoodsCard(
    coverUrl: String?,
    title: String?,
    price: String?,
    artistName: String?,
    artistAvatar: String?,
    buyCount: Int?,
    isExclusive: Int?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clickable is added to the caller's modifier, so a tap anywhere on the card, cover included,
    // calls onClick.
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // Positional mapping: price becomes onePrice, isExclusive becomes exclusive, and
        // artistAvatar becomes artistAvatarUrl.
        StoreGoodsCardBody(title, price, coverUrl, isExclusive, buyCount, artistName, artistAvatar)(this)
    }
}
