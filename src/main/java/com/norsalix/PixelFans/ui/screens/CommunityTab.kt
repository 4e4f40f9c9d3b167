/*
 * Shows the community feed: three server feeds or a search result list, a full-screen image viewer
 * and a post editor. CommunityTab uses the feed index, the applied search and a reload counter as
 * the keys of one loading effect. Changing any of them refetches the whole list and scrolls back
 * to the top. The text field holds the typed search apart from the applied one, so only pressing
 * search or clearing changes what is loaded. The viewer and the editor are later children of the
 * same Box and cover the list while their state is set.
 */
package com.norsalix.PixelFans.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.CommunityPostDto
import com.norsalix.PixelFans.api.RecommendPostsRequest
import com.norsalix.PixelFans.api.SearchPostRequest
import com.norsalix.PixelFans.ui.theme.primaryColor
import kotlinx.coroutines.launch

/**
 * Tab names by index; the same index selects the feed in loadCommunityPosts, where 0 is recommend,
 * 1 latest and any other value the followed feed.
 */
private val communityFeeds = listOf("推荐", "最新", "关注")

/** 社区：推荐 / 最新 / 关注三个动态流与帖子搜索，点图看大图，右下角按钮发布动态。 */
@Composable
internal fun CommunityTab() {
    var feed by remember { mutableIntStateOf(0) }
    var posts by remember { mutableStateOf<List<CommunityPostDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var searchInput by remember { mutableStateOf("") }
    // Null means no search. A blank query is stored as null, so searching for spaces returns to
    // the feeds.
    var appliedSearch by remember { mutableStateOf<String?>(null) }
    // Bumped to force a reload when feed and search are already unchanged, as after publishing
    // while the latest feed is shown.
    var reloadKey by remember { mutableIntStateOf(0) }
    // A non-null list opens the viewer; setting it back to null closes it.
    var viewerUrls by remember { mutableStateOf<List<String>?>(null) }
    var viewerStart by remember { mutableIntStateOf(0) }
    var showEditor by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // A key change cancels the running load and starts a new one, so a slow response for an old
    // feed or query is not written over the new one.
    LaunchedEffect(feed, appliedSearch, reloadKey) {
        loading = true
        posts = try {
            loadCommunityPosts(feed, appliedSearch)
        } catch (e: Exception) {
            // A failed request shows the empty placeholder, the same as a feed with no posts.
            emptyList()
        }
        loading = false
        // 换了动态流从头看起
        listState.scrollToItem(0)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            TabSearchBar(
                input = searchInput,
                onInputChange = { searchInput = it },
                placeholder = "搜索动态",
                showingResults = appliedSearch != null,
                onClear = {
                    searchInput = ""
                    appliedSearch = null
                },
                onSearch = { appliedSearch = searchInput.trim().takeIf { it.isNotEmpty() } }
            )
            // Feed tabs are hidden during a search because loadCommunityPosts ignores the feed
            // whenever a query is set.
            if (appliedSearch == null) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    communityFeeds.forEachIndexed { index, name ->
                        Text(
                            text = name,
                            modifier = Modifier.clickable { feed = index },
                            color = if (index == feed) Color(0xFF333333) else Color(0xFF999999),
                            fontSize = if (index == feed) 17.sp else 15.sp,
                            fontWeight = if (index == feed) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                if (posts.isEmpty() && !loading) {
                    item {
                        Text("暂无动态", modifier = Modifier.padding(24.dp), color = Color(0xFF999999))
                    }
                }
                // Posts without an id get a negative key from their position, so index 0 gives -1
                // and index 3 gives -4, and id-less posts never share a key with each other.
                items(count = posts.size, key = { index -> posts[index].id ?: -index - 1 }) { index ->
                    CommunityFeedItem(posts) { urls, start ->
                        viewerUrls = urls.map(::normalizeUrl)
                        viewerStart = start
                    }(this, index)
                }
            }
        }
        // Drawn after the list inside the Box, so the button floats above it at the bottom end.
        Image(
            painter = painterResource(R.drawable.ic_create_post),
            contentDescription = "发布动态",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
                .size(56.dp)
                .clickable { showEditor = true }
        )
        // The viewer comes after the button in the Box, so it covers both the list and the button.
        viewerUrls?.let { urls ->
            CommunityImageViewer(urls = urls, startIndex = viewerStart, onDismiss = { viewerUrls = null })
        }
        if (showEditor) {
            CommunityPostEditor(
                onDismiss = { showEditor = false },
                onPublished = {
                    // 发布成功后切到最新动态，新帖子排在最前
                    appliedSearch = null
                    feed = 1
                    reloadKey++
                }
            )
        }
    }
}

/** 按动态流或搜索词取帖子 */
private suspend fun loadCommunityPosts(feed: Int, search: String?): List<CommunityPostDto> {
    val api = ApiClient.apiService
    val posts = when {
        // A query takes precedence over the feed index. Each branch gives null on a missing body
        // or a non-200 code, and that becomes an empty list below. The recommend response carries
        // the list directly as data, while the other three wrap it in an object with a list field.
        search != null -> api.searchPost(SearchPostRequest(content = search)).body()?.takeIf { it.code == "200" }?.data?.list
        feed == 0 -> api.recommendPosts(RecommendPostsRequest()).body()?.takeIf { it.code == "200" }?.data
        feed == 1 -> api.getLatestPost(RecommendPostsRequest()).body()?.takeIf { it.code == "200" }?.data?.list
        else -> api.concernOrPostShow(RecommendPostsRequest()).body()?.takeIf { it.code == "200" }?.data?.list
    }
    return posts.orEmpty()
}

/** 全屏看图：左右滑动，长按出现保存按钮，保存到相册。 */
@Composable
private fun CommunityImageViewer(urls: List<String>, startIndex: Int, onDismiss: () -> Unit) {
    // While the viewer is composed, back closes it instead of leaving the screen.
    BackHandler(onBack = onDismiss)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Page count follows urls.size; startIndex only sets the first page when the pager state is
    // created.
    val pagerState = rememberPagerState(initialPage = startIndex) { urls.size }
    val showSaveButton = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        CommunityPostImagePager(
            urls = urls,
            pagerState = pagerState,
            pageCount = urls.size,
            showSaveButton = showSaveButton,
            onDismiss = onDismiss
        )
        // The counter is 1-based, so the first of 4 images reads 1/4.
        Text(
            text = "${pagerState.currentPage + 1}/${urls.size}",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(16.dp),
            color = Color.White
        )
        if (showSaveButton.value) {
            // The URL is read from the current page at click time, so swiping after the button
            // appears saves the image now on screen.
            Button(
                onClick = { scope.launch { saveCommunityPostImage(context, urls[pagerState.currentPage], showSaveButton) } },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(32.dp)
            ) {
                Text("保存到相册")
            }
        }
    }
}

/** 发布动态：正文（未发布时保留为草稿）与最多 9 张图片。 */
@Composable
private fun CommunityPostEditor(onDismiss: () -> Unit, onPublished: () -> Unit) {
    // Back closes the editor; the text is not lost because every edit is written to the draft as
    // it is typed.
    BackHandler(onBack = onDismiss)
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The body starts from the stored draft, so reopening the editor restores text that was never
    // published.
    val postBody = remember { mutableStateOf(loadCommunityPostDraft(context)) }
    val imageUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val publishing = remember { mutableStateOf(false) }
    // New picks are appended to earlier ones, duplicates dropped and the total cut to 9. Picking 6
    // images and then 5 more keeps the first 9 distinct ones.
    val pickImagesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        imageUris.value = (imageUris.value + uris).distinct().take(9)
    }
    val dismissPostKeyboard = {
        keyboardController?.hide()
        focusManager.clearFocus()
    }
    // The empty, indication-free clickable keeps taps from reaching the tab content still composed
    // underneath.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFF666666)) }
            Text("发布动态", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Medium)
            // Before checking, the keyboard is hidden and focus cleared, so the toast or progress
            // text is not hidden behind the keyboard.
            Button(
                onClick = {
                    dismissPostKeyboard()
                    if (postBody.value.isBlank() && imageUris.value.isEmpty()) {
                        Toast.makeText(context, "请输入内容或添加图片", Toast.LENGTH_SHORT).show()
                    } else {
                        // Set before launching, so the button disables on this tap and a second
                        // tap cannot start another publish.
                        publishing.value = true
                        scope.launch {
                            // The states are passed themselves, so publishCommunityPost can update
                            // the images, body and publishing flag. Its onDismiss closes the
                            // editor and then switches the tab to a reload of the latest feed.
                            publishCommunityPost(
                                context = context,
                                text = postBody.value,
                                imageUrisState = imageUris,
                                onDismiss = {
                                    onDismiss()
                                    onPublished()
                                },
                                postBodyState = postBody,
                                publishingState = publishing
                            )
                        }
                    }
                },
                enabled = !publishing.value
            ) {
                Text(if (publishing.value) "发布中" else "发布")
            }
        }
        // Each change is saved as the draft immediately, not only when the editor closes.
        OutlinedTextField(
            value = postBody.value,
            onValueChange = {
                postBody.value = it
                saveCommunityPostDraft(context, it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            placeholder = { Text("分享你的像素作品…") }
        )
        LazyRow(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(count = imageUris.value.size) { index ->
                PostImageItem(imageUris, index, context)
            }
            // The add tile is always the last item, after the selected images.
            item {
                PostAddImageItem(dismissPostKeyboard, context, activity, pickImagesLauncher, imageUris)
            }
        }
    }
}
