/*
 * Renders a product's detail page from one ShowProductInfoData: a square, swipeable image pager
 * with a price plank laid over its bottom edge, then view and sold counts, the title, a thumbnail
 * strip that fades in one by one, an artist card with a follow toggle, and a description card with
 * a buy button that drops into place. previewUrls is built once from the cover and the preview
 * list. It drives the pager, the page counter and the thumbnails. selectedThumbIndex follows the
 * pager in two ways: thumbnail taps set it, and so does the end of each swipe. On entry an effect
 * loads the artist's follow status and introduction, and the follow button later passes those same
 * state holders to toggleFollow. The back gesture and the on-screen arrow both call onBack, and
 * the buy button calls onConfirmOrder unless every preview sortOrder is already in purchasedList.
 */
package com.norsalix.PixelFans.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.api.UserIndividualShowRequest
import com.norsalix.PixelFans.ui.theme.primaryColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProductDetailScreen(
    item: ShowProductInfoData,
    onBack: () -> Unit,
    onConfirmOrder: () -> Unit,
) {
    // Captured here because it is needed later inside click lambdas and the follow coroutine,
    // where composition locals cannot be read.
    val context = LocalContext.current
    // Holds the time of the last "all purchased" toast, used for throttling. It starts at 0, so
    // the first tap always passes the 2000 ms check.
    var lastToastTime by remember { mutableStateOf(0L) }
    // This scope is used only to launch the toast follow-up. The pager and the follow request use
    // pagerScope.
    val coroutineScope = rememberCoroutineScope()

    val coverUrl = item.coverUrl?.trim()?.let { c -> if (c.startsWith("http")) c else "https://$c" }
    val onePrice = item.onePrice?.trim()?.takeIf { it.isNotEmpty() }?.let { "￥$it" }

    // 拦截返回手势与按钮
    BackHandler { onBack() }

    // Recomputed only when the preview list or the normalized cover changes, so the pager and the
    // thumbnails keep the same list across recompositions.
    val previewUrls = remember(item.productPreviewVoList, coverUrl) {
        val list = item.productPreviewVoList
            ?.sortedBy { it.sortOrder ?: Int.MAX_VALUE }
            ?.mapNotNull { it.productPreview?.trim()?.takeIf { s -> s.isNotEmpty() } }
            ?.map { url -> if (url.startsWith("http")) url else "https://$url" }
            ?: emptyList()
        // Example: cover A and previews [B order 2, A order 1, C order null] sort to A, B, C. A is
        // then skipped as a copy of the cover, which gives [A, B, C]. Only copies of the cover are
        // removed; two equal previews both stay.
        val merged = mutableListOf<String>()
        if (!coverUrl.isNullOrBlank()) merged.add(coverUrl) // 封面作为第一张
        for (u in list) {
            if (u != coverUrl) merged.add(u) // 跳过与封面重复的链接
        }
        merged
    }

    // Index of the highlighted thumbnail. Thumbnail taps and the end of each pager swipe both
    // write to it.
    var selectedThumbIndex by remember { mutableStateOf(0) }
    // The page count is at least 1 even for an empty list. The pager itself is composed only when
    // previewUrls is not empty, so that extra page is never shown.
    val pagerState = rememberPagerState(pageCount = { previewUrls.size.coerceAtLeast(1) })
    // A second scope, used for thumbnail-driven pager scrolls and the delayed follow request. Both
    // are cancelled when this screen leaves composition.
    val pagerScope = rememberCoroutineScope()
    // Counts how many thumbnails are allowed to be visible. It is reset to 0 when previewUrls
    // changes, so the staggered reveal plays again for a new list.
    var animatedThumbCount by remember(previewUrls) { mutableStateOf(0) }
    // Reveals one more thumbnail every 60 ms. With 5 previews, the counts 1 to 5 are set at about
    // 0, 60, 120, 180 and 240 ms, and each AnimatedVisibility then fades its thumbnail in.
    LaunchedEffect(previewUrls) {
        animatedThumbCount = 0
        for (i in previewUrls.indices) {
            animatedThumbCount = i + 1
            kotlinx.coroutines.delay(60)
        }
    }
    // Keeps the selection inside the list when it shrinks. For example, if the selection was 4 and
    // the list becomes 3 long, it is clamped to 2; an empty list clamps it to 0.
    LaunchedEffect(previewUrls.size) {
        val maxIndex = (previewUrls.size - 1).coerceAtLeast(0)
        if (selectedThumbIndex > maxIndex) selectedThumbIndex = maxIndex
    }
    // isScrollInProgress emits on both the start and the end of a scroll, and distinctUntilChanged
    // drops repeated values. Only the false value (scroll finished) copies currentPage into the
    // selection, so the highlight does not flicker through pages during a swipe.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.isScrollInProgress }
            .distinctUntilChanged()
            .collect {
                if (!pagerState.isScrollInProgress) {
                    val page = pagerState.currentPage
                    if (page != selectedThumbIndex) selectedThumbIndex = page
                }
            }
    }

    // 关注状态、画师简介、关注请求进行中标记与“买”图标下落动画
    val localIsFollower = remember(item.id) { mutableStateOf(2) } // 1 已关注，其余未关注
    // Reset to null for each item.id, so the text from the previous artist does not show while the
    // new one loads.
    var userIntroduction by remember(item.id) { mutableStateOf<String?>(null) }
    // Not keyed on item.id. It is shared with toggleFollow through the MutableState itself, and
    // the follow tap reads it to decide whether to ignore the tap.
    val followLoading = remember { mutableStateOf(false) }
    // Flips to true once in the load effect. The animation below then moves the buy icon from 80
    // dp down to its resting offset of 0 dp over 800 ms.
    var buyLogoStarted by remember { mutableStateOf(false) }
    val buyLogoOffsetY by animateDpAsState(
        targetValue = if (buyLogoStarted) 0.dp else 80.dp,
        animationSpec = tween(durationMillis = 800, easing = FastOutSlowInEasing),
        label = "buy_logo_offset_y"
    )

    // buyLogoStarted is set before the userId check, so the drop animation runs even when there is
    // no user to look up. The effect is keyed on item.id as well as userId, so the follow state and
    // introduction, reset per item.id, are fetched again for another work by the same artist.
    LaunchedEffect(item.id, item.userId) {
        buyLogoStarted = true
        val uid = item.userId ?: return@LaunchedEffect
        // Exceptions such as network or parsing failures are swallowed, leaving the follow state
        // at 2 and the introduction at null.
        try {
            // The numeric userId is sent as a string in targetUserId.
            val resp = ApiClient.apiService.userIndividualShow(UserIndividualShowRequest(targetUserId = uid.toString()))
            // The response counts only when the HTTP call succeeded and the body code is exactly
            // "200". Any other outcome keeps the defaults.
            if (resp.isSuccessful && resp.body()?.code == "200") {
                val info = resp.body()?.data
                // concernStatus 1 maps to 1 (following). Any other value, including null data,
                // maps to 2 (not following).
                localIsFollower.value = if (info?.concernStatus == 1) 1 else 2
                userIntroduction = info?.introduction
            }
        } catch (e: Exception) {
            // 请求失败时保持默认状态
        }
    }

    // The clickable with no indication and an empty action takes taps on this screen's background
    // without showing any ripple.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
    ) {
        // 商品展示图
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(Color.White)
        ) {
            // The pager and its counter appear only when at least one URL exists. Otherwise the
            // else branch handles the image area.
            if (previewUrls.isNotEmpty()) {
                // Passing null for the overscroll configuration removes the overscroll effect at
                // the first and last page.
                CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize()
                    ) { page ->
                        AsyncImage(
                            model = previewUrls[page],
                            contentDescription = "商品图 ${page + 1}",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                // Page counter, with a 1-based current page over the total. For example, the third
                // of five images shows "3/5".
                Text(
                    text = "${pagerState.currentPage + 1}/${previewUrls.size}",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp),
                    color = Color.White,
                    fontSize = 12.sp
                )
            } else {
                // 无预览时显示封面
                if (!coverUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = "商品图",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // 返回键（状态栏下、左上角；点击无涟漪）
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 7.dp, end = 7.dp, top = 7.dp, bottom = 7.dp)
                    .size(40.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onBack() }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The arrow is 22 dp inside a 40 dp tap target placed below the status bar, and it
                // calls the same onBack as the system back gesture.
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
            }
            // 在商品图底部叠加价格木牌背景
            Image(
                painter = painterResource(R.drawable.bg_detail_price),
                contentDescription = "价格背景",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = 44.7.dp),
                contentScale = ContentScale.FillWidth
            )
            // 单个在左、整套在右
            val singlePrice = item.onePrice?.trim() ?: ""
            // Prices are only trimmed here, and the "￥" sign is added as its own smaller span. A
            // missing price becomes an empty string.
            val setPrice = item.price?.trim() ?: ""
            // The whole price row is skipped only when both prices are empty.
            if (singlePrice.isNotEmpty() || setPrice.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = 42.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When one price is missing, a zero-width Spacer takes its place. With
                    // SpaceBetween, single then stays on the left and set stays on the right.
                    if (singlePrice.isNotEmpty()) {
                        Row(
                            modifier = Modifier.offset(x = 0.2.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            // alignByBaseline lines up the 12 sp label with the baseline of the 18
                            // sp amount beside it.
                            Text("单个", modifier = Modifier.alignByBaseline(), color = Color.White, fontSize = 12.sp)
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = buildAnnotatedString {
                                    withStyle(SpanStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)) { append("￥") }
                                    withStyle(SpanStyle(color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)) { append(singlePrice) }
                                },
                                modifier = Modifier.alignByBaseline()
                            )
                        }
                    } else Spacer(modifier = Modifier.width(0.dp))
                    // Same layout as the single price: a label, a small "￥" and a larger amount,
                    // on the right side of the plank.
                    if (setPrice.isNotEmpty()) {
                        Row(
                            modifier = Modifier.offset(x = (-0.1).dp),
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.End
                        ) {
                            Text("整套", modifier = Modifier.alignByBaseline(), color = Color.White, fontSize = 12.sp)
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = buildAnnotatedString {
                                    withStyle(SpanStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)) { append("￥") }
                                    withStyle(SpanStyle(color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)) { append(setPrice) }
                                },
                                modifier = Modifier.alignByBaseline()
                            )
                        }
                    } else Spacer(modifier = Modifier.width(0.dp))
                }
            }
        }

        // 商品详情区域
        Column(
            modifier = Modifier
                .padding(bottom = 24.dp)
        ) {
            // Leaves room for the part of the price plank that hangs below the image box.
            Spacer(modifier = Modifier.height(22.dp))

            // 独家标识与浏览/已售
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp)
                    .heightIn(min = 77.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The exclusive badge shows only when exclusive equals 1. A null or any other
                // value hides it and also drops the 8 dp gap after it.
                if (item.exclusive == 1) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_detail_exclusive),
                        contentDescription = "独家标识",
                        modifier = Modifier.size(77.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // A null count is shown as 0. The line height matches the font size and font
                // padding is turned off, so the small text does not add extra vertical space.
                Text(
                    "浏览 ${item.viewCount ?: 0}",
                    color = Color(0xFF999999),
                    fontSize = 11.sp,
                    style = TextStyle(lineHeight = 11.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    "已售 ${item.buyCount ?: 0}",
                    color = Color(0xFF999999),
                    fontSize = 11.sp,
                    style = TextStyle(lineHeight = 11.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
            }

            // A null title shows as empty. The negative offset pulls the title up into the 77 dp
            // minimum height of the row above, which is sized for the badge.
            Text(
                text = item.title ?: "",
                modifier = Modifier.padding(horizontal = 14.dp).offset(y = (-25.2).dp),
                color = Color(0xFF333333),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            // A zero-height spacer; it adds no space.
            Spacer(modifier = Modifier.height(0.dp))

            // 缩略图（淡入渐显：依次出现）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp)
                    .offset(y = (-14.7).dp)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every URL gets a slot in the row, but each one becomes visible only once
                // animatedThumbCount has passed its index.
                previewUrls.forEachIndexed { index, url ->
                    val selected = selectedThumbIndex == index
                    // Each thumbnail fades in over 220 ms while scaling up from 90 percent.
                    AnimatedVisibility(
                        visible = index < animatedThumbCount,
                        enter = fadeIn(animationSpec = tween(durationMillis = 220)) + scaleIn(initialScale = 0.9f, animationSpec = tween(durationMillis = 220))
                    ) {
                        // Only the selected thumbnail gets a 1 dp white border. The others get a 0
                        // dp border.
                        Box(
                            modifier = Modifier
                                .padding(end = 1.dp)
                                .size(64.dp)
                                .border(
                                    width = if (selected) 1.dp else 0.dp,
                                    color = Color.White,
                                    shape = RoundedCornerShape(6.dp)
                                )
                                .size(60.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) {
                                    // The pager animates over 500 ms first, and the highlight
                                    // moves only after that finishes. If a newer scroll interrupts
                                    // this one, the animation is cancelled and this assignment
                                    // does not run. The swipe-end collector then sets the
                                    // highlight from wherever the pager stops.
                                    pagerScope.launch {
                                        pagerState.animateScrollToPage(page = index, animationSpec = tween(500, easing = FastOutSlowInEasing))
                                        selectedThumbIndex = index
                                    }
                                }
                        ) {
                            // Crop fills the square tile, while the main pager uses Fit to show
                            // the whole image.
                            AsyncImage(model = url, contentDescription = "缩略图 ${index + 1}", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                    }
                }
            }

            // A zero-height spacer; it adds no space.
            Spacer(modifier = Modifier.height(0.dp))

            // 画师信息
            Row(
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .offset(y = (-1).dp)
                    .shadow(3.dp, RoundedCornerShape(999.dp))
                    .background(Color.White, RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val avatar = item.artistAvatarUrl?.trim()
                val avatarUrl = avatar?.let { if (it.startsWith("http")) it else "https://$it" }
                if (!avatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "画师头像",
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
                // The 12 dp gap stays even when no avatar is drawn.
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) lets the name and introduction take all the width left over, which
                // pushes the follow button to the right end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        item.artistName ?: "",
                        color = Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // The introduction is held to one line, and basicMarquee scrolls it
                    // horizontally when it is wider than the space available.
                    Text(
                        text = userIntroduction ?: "",
                        modifier = Modifier.basicMarquee(),
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Clip
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // The tap is ignored without a userId or while followLoading is true. The flow
                // starts 80 ms after the tap and receives both states so it can update them.
                Box(
                    modifier = Modifier
                        .height(28.dp)
                        .padding(end = 2.dp)
                        .background(primaryColor, RoundedCornerShape(999.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                val uid = item.userId
                                if (uid != null && !followLoading.value) {
                                    // pagerScope is used so the delayed request is cancelled if
                                    // the screen leaves composition during the 80 ms wait.
                                    pagerScope.launch {
                                        kotlinx.coroutines.delay(80)
                                        // toggleFollow gets the same MutableState objects this
                                        // screen reads, so any value it writes to them re-renders
                                        // the button.
                                        toggleFollow(uid, context, followLoading, localIsFollower)
                                    }
                                }
                            }
                        )
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Animates on the boolean "following" rather than the raw 1 or 2 value, so
                    // only real changes between the two labels play a transition.
                    AnimatedContent(
                        targetState = localIsFollower.value == 1,
                        transitionSpec = {
                            if (!initialState && targetState) {
                                // 未关注 -> 已关注：新内容从右侧滑入，旧内容向左滑出
                                (slideInHorizontally(initialOffsetX = { it }) + fadeIn()) togetherWith (slideOutHorizontally(targetOffsetX = { -it }) + fadeOut())
                            } else {
                                // 已关注 -> 未关注：新内容从左侧滑入，旧内容向右滑出
                                (slideInHorizontally(initialOffsetX = { -it }) + fadeIn()) togetherWith (slideOutHorizontally(targetOffsetX = { it }) + fadeOut())
                            }
                        },
                        label = "follow_state"
                    ) { isFollower ->
                        if (isFollower) {
                            Text("已关注", color = Color.White, fontSize = 12.sp)
                        } else {
                            Text("关注", color = Color.White, fontSize = 12.sp)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // 作品说明与“买”图标
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .shadow(3.dp, RoundedCornerShape(12.dp))
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .padding(12.dp)
            ) {
                // The description text is anchored at the top start, and the buy icon is centered
                // in the same Box on top of it.
                Column(modifier = Modifier.align(Alignment.TopStart)) {
                    Text("作品说明", color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(8.dp))
                    // A null author or upload time shows as an empty value. "Exclusive" shows yes
                    // only when exclusive equals 1.
                    DetailRow("原创作者", item.artistName ?: "")
                    DetailRow("是否独家", if (item.exclusive == 1) "是" else "否")
                    DetailRow("上架时间", item.upTime ?: "")
                }

                // “买”图标：进入页面后从下方落入；已全部购买时提示，否则进入下单
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(y = buyLogoOffsetY)
                        .size(77.dp)
                        .border(width = 1.dp, color = Color(0x33000000), shape = CircleShape)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Collects the non-null sortOrders of the previews as a set. Previews
                            // without a sortOrder are not counted.
                            val sortOrders = item.productPreviewVoList?.mapNotNull { it.sortOrder }?.toSet() ?: emptySet()
                            val purchased = item.purchasedList?.toSet() ?: emptySet()
                            // Example: sortOrders {1,2,3} with purchased [1,2] goes to
                            // onConfirmOrder, while purchased [1,2,3,4] shows the toast. If no
                            // preview has a sortOrder, the set is empty and the tap always goes to
                            // onConfirmOrder.
                            if (sortOrders.isNotEmpty() && purchased.containsAll(sortOrders)) {
                                val now = System.currentTimeMillis()
                                // Repeated taps within 2000 ms of the last toast do nothing, so
                                // toasts do not pile up.
                                if (now - lastToastTime > 2000L) {
                                    lastToastTime = now
                                    val toast = Toast.makeText(context, "您已全部购买", Toast.LENGTH_SHORT)
                                    toast.show()
                                    // The toast is passed to cancelToastAfterDelay on the screen's
                                    // coroutine scope, so that follow-up is cancelled if the
                                    // screen leaves composition.
                                    coroutineScope.launch { cancelToastAfterDelay(toast) }
                                }
                            } else {
                                // Ordering is left to the caller. This screen only decides whether
                                // that step is allowed.
                                onConfirmOrder()
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The image is requested at 111 dp inside the 77 dp circular tap area.
                    Image(
                        painter = painterResource(id = R.drawable.ic_buy_logo),
                        contentDescription = "买",
                        modifier = Modifier.size(111.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/**
 * A rounded label chip. Text is white only when the background equals primaryColor; any other
 * background gets gray text.
 */
@Composable
private fun TagChip(text: String, color: Color) {
    Box(
        modifier = Modifier
            .background(color, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = if (color == primaryColor) Color.White else Color(0xFF666666),
            fontSize = 12.sp
        )
    }
}

/**
 * One label and value pair in the description card: a gray label on the left and a dark value
 * pushed to the right by SpaceBetween.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Both texts are 13 sp and differ only in color.
        Text(text = label, color = Color(0xFF999999), fontSize = 13.sp)
        Text(text = value, color = Color(0xFF333333), fontSize = 13.sp)
    }
}
