/*
 * Renders one community feed post as a card: a header with an avatar or an initial placeholder,
 * the name, a time line and an optional follow toggle, then the body text, a row of tags that
 * scrolls sideways, and an image grid whose layout depends on how many images there are.
 * CommunityFeedPostCard owns the remembered follow status and loading flag and passes them, with a
 * coroutine scope and the context, into CommunityFeedPostCardContent. Tapping follow launches
 * followUser with those same state holders, and the toggle's label animates whenever the status
 * value changes. Image taps pass the capped list of raw URLs and the tapped index to the caller,
 * while normalizeUrl is used only to load the avatar and the images.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norsalix.PixelFans.api.CommunityPostDto
import com.norsalix.PixelFans.ui.theme.primaryColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: follow status and loading arrive as MutableState from the wrapper, so
 * whatever followUser writes into them recomposes this card.
 */
@Composable
private fun CommunityFeedPostCardContent(
    post: CommunityPostDto,
    imageUrls: List<String>,
    localConcernStatus: MutableState<Int?>,
    scope: CoroutineScope,
    followLoading: MutableState<Boolean>,
    context: Context,
    onPostImagesClick: (List<String>, Int) -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(7.dp)) {
        // isTop is nullable, so comparing it with true hides the label both for false and for
        // null.
        if (post.isTop == true) {
            Text("置顶", Modifier.padding(bottom = 6.dp), color = primaryColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        // 头部：头像 + 用户名、时间 | 关注按钮（按钮与头像竖向居中）
        val avatarSize = 29.7.dp
        // The follow button is shorter than the avatar, and the offset below centres it on the
        // avatar: (29.7 - 26) / 2 = 1.85dp downward.
        val followButtonH = 26.dp
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A null URL or one made only of spaces becomes empty, and either case shows the grey
            // placeholder circle instead.
            val avatarUrl = post.avatarUrl?.trim().orEmpty()
            if (avatarUrl.isNotEmpty()) {
                AsyncImage(normalizeUrl(avatarUrl), "头像", Modifier.size(avatarSize).clip(CircleShape), contentScale = ContentScale.Crop)
            } else {
                Box(Modifier.size(avatarSize).background(Color(0xFFF0F0F0), CircleShape), contentAlignment = Alignment.Center) {
                    // firstOrNull returns null for both a null name and an empty name, so '?' is
                    // shown in those cases.
                    Text((post.userName?.firstOrNull() ?: '?').toString(), color = Color(0xFFCCCCCC), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
            // weight(1f) takes all the width left in the row, which pushes the follow button to
            // the far end.
            Column(Modifier.weight(1f).padding(start = 4.7.dp)) {
                Text(
                    post.userName?.takeIf { it.isNotBlank() } ?: "用户",
                    style = TextStyle(
                        color = Color(0xFF333333),
                        fontSize = 11.7.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 11.7.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
                // Prefers uptime and falls back to createTime, treating blank values as missing;
                // if both are missing the time line is omitted entirely.
                val timeStr = post.uptime?.takeIf { it.isNotBlank() } ?: post.createTime?.takeIf { it.isNotBlank() } ?: ""
                if (timeStr.isNotEmpty()) {
                    // lineHeight equal to fontSize, no font padding and a small upward offset pull
                    // the time line tight under the name.
                    Text(
                        timeStr,
                        modifier = Modifier.offset(y = (-0.7).dp),
                        style = TextStyle(
                            color = Color(0xFFBBBBBB),
                            fontSize = 11.sp,
                            lineHeight = 11.sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
            // A null concern status means no follow button at all; any non-null value shows one.
            localConcernStatus.value?.let { status ->
                val interactionSource = remember { MutableInteractionSource() }
                // Clicks are disabled while a follow request is in progress or when the post has
                // no userId, and indication = null removes the ripple. Each click launches
                // followUser in the card's scope with the shared loading and status states.
                Box(
                    Modifier
                        .offset(y = (avatarSize - followButtonH) / 2)
                        .height(followButtonH)
                        .background(Color(0xFFFFF0F5), RoundedCornerShape(13.dp))
                        .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = !followLoading.value && post.userId != null,
                    ) { post.userId?.let { uid ->
                        scope.launch { followUser(uid, context, followLoading, localConcernStatus) }
                    }}
                    .padding(horizontal = 10.dp, vertical = 0.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Only a status of 1 counts as followed; every other non-null value shows the
                    // unfollowed label.
                    AnimatedContent(
                        targetState = localConcernStatus.value == 1,
                        transitionSpec = {
                            if (!initialState && targetState) {
                                slideInHorizontally(initialOffsetX = { it }) + fadeIn() togetherWith
                                    slideOutHorizontally(targetOffsetX = { -it }) + fadeOut()
                            } else {
                                slideInHorizontally(initialOffsetX = { -it }) + fadeIn() togetherWith
                                    slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
                            }
                        },
                        label = "community_follow_state"
                    ) { followed ->
                        Text(if (followed) "已关注" else "关注", color = primaryColor, fontSize = 12.sp)
                    }
                }
            }
        }
        // Null content is treated as empty, and text made only of whitespace hides both the text
        // and its spacer.
        val contentText = (post.content ?: "").trim()
        if (contentText.isNotEmpty()) {
            Spacer(Modifier.height(7.dp))
            Text(contentText, color = Color(0xFF333333), fontSize = 13.sp, lineHeight = 19.sp)
        }
        // Blank tags are dropped, and the row scrolls horizontally so that a long tag list stays
        // on one line.
        val tags = post.tagList.orEmpty().filter { it.isNotBlank() }
        if (tags.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                tags.forEach { tag ->
                    Box(
                        Modifier.background(Color(0xFFFFF0F5), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(tag, color = primaryColor, fontSize = 11.sp)
                    }
                }
            }
        }
        // 图片：最多 9 张，宽度撑满内容区
        val maxImages = 9
        // At most nine images are shown, so with 12 URLs only the first 9 appear. Click callbacks
        // receive this capped list of raw URLs, not the normalized ones.
        val displayImages = imageUrls.take(maxImages)
        if (displayImages.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            val gridGap = 2.9.dp
            val normalized = displayImages.map { normalizeUrl(it) }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val widthDp = maxWidth
                // The tile size is one third of the width after two gaps; for a width of 330dp
                // this is (330 - 5.8) / 3 ≈ 108.07dp, and every layout below is sized from it.
                val squareSize = (widthDp - gridGap * 2) / 3
                when (displayImages.size) {
                    1 -> {
                        // A single image is fixed at the tile height, and aspectRatio(1f) makes
                        // its width match, giving one square a third of the width.
                        AsyncImage(normalized[0], "动态图", Modifier
                            .height(squareSize)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { onPostImagesClick(displayImages, 0) },
                            contentScale = ContentScale.Crop
                        )
                    }
                    2 -> {
                        // Two images split the full width equally but keep the tile height, so
                        // each one is wider than it is tall.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gridGap)) {
                            (0..1).forEach { index ->
                                AsyncImage(normalized[index], "动态图", Modifier
                                    .weight(1f)
                                    .height(squareSize)
                                    .clip(RoundedCornerShape(6.dp))
                                    .clickable { onPostImagesClick(displayImages, index) },
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                    }
                    4 -> {
                        // totalH spans two tile rows plus one gap, so this block matches the
                        // height of two rows of the three-column grid.
                        val totalH = squareSize * 2 + gridGap
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gridGap)) {
                            // Images 0 and 1 stack in the left column, each getting half of totalH
                            // through weight.
                            Column(Modifier
                                .height(totalH)
                                .weight(1f), verticalArrangement = Arrangement.spacedBy(gridGap)) {
                                AsyncImage(normalized[0], "动态图", Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(6.dp))
                                    .clickable { onPostImagesClick(displayImages, 0) },
                                    contentScale = ContentScale.Crop
                                )
                                AsyncImage(normalized[1], "动态图", Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(6.dp))
                                    .clickable { onPostImagesClick(displayImages, 1) },
                                    contentScale = ContentScale.Crop
                                )
                            }
                            // Images 2 and 3 fill the remaining two columns as tall tiles spanning
                            // the full totalH.
                            repeat(2) { index ->
                                AsyncImage(normalized[index + 2], "动态图", Modifier
                                    .weight(1f)
                                    .height(totalH)
                                    .clip(RoundedCornerShape(6.dp))
                                    .clickable { onPostImagesClick(displayImages, index + 2) },
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                    }
                    // These counts use a plain three-column grid; counts 1, 2 and 4 are handled by
                    // the special layouts above.
                    3, 5, 6, 7, 8, 9 -> {
                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gridGap)) {
                            // rowIndex * 3 + colIndex recovers the position in the list; with 5
                            // images the rows are [0,1,2] and [3,4], so the second tile of row 1
                            // reports index 4.
                            normalized.chunked(3).forEachIndexed { rowIndex, rowUrls ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gridGap)) {
                                    rowUrls.forEachIndexed { colIndex, url ->
                                        AsyncImage(url, "动态图", Modifier
                                            .weight(1f)
                                            .height(squareSize)
                                            .clip(RoundedCornerShape(6.dp))
                                            .clickable { onPostImagesClick(displayImages, rowIndex * 3 + colIndex) },
                                            contentScale = ContentScale.Crop
                                        )
                                    }
                                    // Weighted spacers fill a short last row so its tiles keep the
                                    // same width as tiles in full rows; with 5 images, one spacer
                                    // is added.
                                    repeat(3 - rowUrls.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One feed post with its own follow state, seeded from the post's concernStatus. */
@Composable
internal fun CommunityFeedPostCard(
    post: CommunityPostDto,
    onOpenPostImageViewer: (List<String>, Int) -> Unit
) {
    // Keyed on both id and concernStatus, so a new status from the server replaces any local
    // toggle, while a recomposition with the same values keeps it.
    val localConcernStatus = remember(post.id, post.concernStatus) { mutableStateOf(post.concernStatus) }
    // Keyed only on the post id, so a changed concernStatus does not reset a request that is still
    // in progress.
    val followLoading = remember(post.id) { mutableStateOf(false) }
    // The scope from rememberCoroutineScope is tied to this composition, so a follow job launched
    // from the card is cancelled when the card leaves the composition.
    CommunityFeedPostCardContent(
        post = post,
        imageUrls = post.fileList.orEmpty(),
        localConcernStatus = localConcernStatus,
        scope = rememberCoroutineScope(),
        followLoading = followLoading,
        context = LocalContext.current,
        onPostImagesClick = onOpenPostImageViewer
    )
}

/** Adds https:// to an address without a scheme; "http" and "https" addresses stay as they are. */
internal fun normalizeUrl(url: String): String = url.trim().let { if (it.startsWith("http")) it else "https://$it" }
