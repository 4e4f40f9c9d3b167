/*
 * Builds the store tab: a search bar above a two-column staggered grid. The grid shows either the
 * selected tag's recommended products, after a banner and a tag row, or the search results.
 * Banners and tags load once on entry. Choosing a tag, the first one by default, reloads page one
 * of its recommendations, and a sequence counter drops answers for tags no longer selected. A
 * snapshotFlow turns scrolling into (count, last index) pairs for StoreTabLoadMoreCollector, which
 * shares the paging state objects. Search swaps in its first result page until the clear button
 * returns to recommendations.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.BannerItem
import com.norsalix.PixelFans.api.BannerRequest
import com.norsalix.PixelFans.api.DirectProductItem
import com.norsalix.PixelFans.api.RecommendPageRequest
import com.norsalix.PixelFans.api.SearchDirectProductRequest
import com.norsalix.PixelFans.ui.theme.primaryColor
import kotlinx.coroutines.launch

/**
 * Ten items per page, sent as a string in every page request and handed to the load-more
 * collector.
 */
private const val STORE_PAGE_SIZE = 10

/**
 * 商城：搜索栏、轮播图、作品标签与按标签分页的作品瀑布流；搜索结果显示在同一个列表里，滑到底部附近加载下一页。
 */
@Composable
internal fun StoreTab(
    onProductClick: (DirectProductItem) -> Unit,
    onBannerClick: (DirectProductItem) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var banners by remember { mutableStateOf<List<BannerItem>>(emptyList()) }
    var tags by remember { mutableStateOf<List<String>>(emptyList()) }
    // The state holders from here on are plain MutableState objects rather than delegated vars,
    // because the same objects are passed to StoreTabLoadMoreCollector.
    val selectedTag = remember { mutableStateOf("") }
    val recommendList = remember { mutableStateOf<List<DirectProductItem>>(emptyList()) }
    val recommendPageNum = remember { mutableIntStateOf(1) }
    // Bumped on every tag load. A response is applied only if the counter still holds the value it
    // had when that request started.
    val recommendRequestSeq = remember { mutableIntStateOf(0) }
    val storeLoadingMore = remember { mutableStateOf(false) }
    // True while a first-page search is in flight. search() returns early while it is set, so
    // repeated taps send one request.
    val searchLoading = remember { mutableStateOf(false) }
    // Decides which list the grid shows and which list size the scroll watcher counts.
    val isShowingSearchResults = remember { mutableStateOf(false) }
    val searchPageNum = remember { mutableIntStateOf(1) }
    // The query that produced the current results. It is kept apart from searchInput, which
    // changes as the user types.
    val searchAppliedText = remember { mutableStateOf("") }
    val searchResultList = remember { mutableStateOf<List<DirectProductItem>>(emptyList()) }
    var searchInput by remember { mutableStateOf("") }
    val gridState = rememberLazyStaggeredGridState()

    // Runs once when the tab enters composition. Banners and tags share one try, so if the banner
    // call throws, tags stay empty too. A non-"200" code or a null body yields an empty list.
    LaunchedEffect(Unit) {
        try {
            banners = ApiClient.apiService.getBanner(BannerRequest()).body()?.takeIf { it.code == "200" }?.data.orEmpty()
            tags = ApiClient.apiService.getProductTag().body()?.takeIf { it.code == "200" }?.data.orEmpty()
            // Only an empty selection is replaced, so a tag already chosen survives. Setting it
            // starts the tag effect below. With no tags, it stays "" and no products load.
            if (selectedTag.value.isEmpty()) selectedTag.value = tags.firstOrNull() ?: ""
        } catch (e: Exception) {
            // 加载失败时不显示轮播与标签
        }
    }

    // 切换标签时重新加载第一页；序号递增让仍在路上的旧标签结果作废
    LaunchedEffect(selectedTag.value) {
        val tag = selectedTag.value
        // An empty tag means tags have not loaded, so nothing is requested.
        if (tag.isEmpty()) return@LaunchedEffect
        // Example: tag A takes seq 1, then tag B takes seq 2 before A's reply arrives. A's result
        // sees 2 ≠ 1 and is dropped.
        val seq = ++recommendRequestSeq.intValue
        recommendPageNum.intValue = 1
        // Clearing first removes the old tag's cards at once instead of leaving them up until the
        // reply arrives.
        recommendList.value = emptyList()
        val page = try {
            ApiClient.apiService.getRecommendPage(RecommendPageRequest(pageNum = 1, size = STORE_PAGE_SIZE.toString(), tag = tag))
                .body()?.takeIf { it.code == "200" }?.data?.list
        } catch (e: Exception) {
            // A failed request behaves like an empty page, so the tag shows no products.
            null
        }
        if (recommendRequestSeq.intValue == seq) recommendList.value = page.orEmpty()
    }

    // (已显示的作品数, 最后一个可见作品的序号)，交给 StoreTabLoadMoreCollector 判断是否加载下一页
    LaunchedEffect(gridState) {
        // snapshotFlow re-runs this block whenever the layout info, the mode or either list
        // changes, and emits each new pair.
        snapshotFlow {
            val info = gridState.layoutInfo
            val shownCount = if (isShowingSearchResults.value) searchResultList.value.size else recommendList.value.size
            // Header items are everything that is not a product. With the banner and tags above 10
            // products, the total is 12, so the header count is 2. A last visible index of 11
            // becomes product position 9. With empty search results, the single "empty" item
            // counts as header.
            val headerCount = info.totalItemsCount - shownCount
            // With no visible items, the index falls back to 0 before the header is subtracted, so
            // the position can be negative.
            shownCount to ((info.visibleItemsInfo.maxOfOrNull { it.index } ?: 0) - headerCount)
        }.collect(
            StoreTabLoadMoreCollector(
                STORE_PAGE_SIZE, searchLoading, storeLoadingMore, isShowingSearchResults, searchPageNum,
                searchAppliedText, searchResultList, recommendPageNum, selectedTag, recommendRequestSeq, recommendList
            )
        )
    }

    // A local function that captures the tab's state. It only starts a coroutine and returns at
    // once.
    fun search() {
        val query = searchInput.trim()
        if (query.isEmpty() || searchLoading.value) return
        searchLoading.value = true
        scope.launch {
            try {
                val page = ApiClient.apiService.searchDirectProduct(
                    SearchDirectProductRequest(size = STORE_PAGE_SIZE.toString(), content = query, pageNum = 1)
                ).body()?.takeIf { it.code == "200" }?.data?.list
                // State changes only after the request returns, so a thrown error leaves both the
                // list and the mode as they were. A non-"200" reply still switches to results
                // mode, with an empty list.
                searchAppliedText.value = query
                searchPageNum.intValue = 1
                searchResultList.value = page.orEmpty()
                isShowingSearchResults.value = true
                // The grid keeps its old scroll position across the list swap, so it is sent back
                // to the first item.
                gridState.scrollToItem(0)
            } catch (e: Exception) {
                // 搜索失败时保留当前列表
            } finally {
                // The flag clears in finally, so a failed or cancelled search does not block later
                // ones.
                searchLoading.value = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Clearing resets the input, the mode and the results. searchAppliedText and searchPageNum
        // are left as they are until the next search overwrites them.
        TabSearchBar(
            input = searchInput,
            onInputChange = { searchInput = it },
            placeholder = "搜索作品",
            showingResults = isShowingSearchResults.value,
            onClear = {
                searchInput = ""
                isShowingSearchResults.value = false
                searchResultList.value = emptyList()
            },
            onSearch = { search() }
        )
        // Typed List<Any>, so the key and content helpers cast each element back to
        // DirectProductItem.
        val products: List<Any> = if (isShowingSearchResults.value) searchResultList.value else recommendList.value
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalItemSpacing = 8.dp
        ) {
            // The banner and tags appear only outside results mode. In results mode, the "empty"
            // notice is the only possible non-product item.
            if (!isShowingSearchResults.value) {
                item(key = "banner", span = StaggeredGridItemSpan.FullLine) {
                    // Both lists are taken from banners whose coverUrl is non-null.
                    BannerCard(
                        bannerUrls = banners.mapNotNull { it.coverUrl },
                        bannerProductIds = banners.filter { it.coverUrl != null }.mapNotNull { it.productId },
                        onProductClick = onBannerClick
                    )
                }
                item(key = "tags", span = StaggeredGridItemSpan.FullLine) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Tapping a tag writes selectedTag, which restarts the tag effect. Tapping
                        // the tag already selected writes the same value, so the effect does not
                        // restart.
                        tags.forEach { tag ->
                            val selected = tag == selectedTag.value
                            Box(
                                modifier = Modifier
                                    .background(if (selected) primaryColor else Color.White, RoundedCornerShape(14.dp))
                                    .clickable { selectedTag.value = tag }
                                    .padding(horizontal = 14.dp, vertical = 5.dp)
                            ) {
                                Text(tag, color = if (selected) Color.White else Color(0xFF666666), fontSize = 13.sp)
                            }
                        }
                    }
                }
            } else if (products.isEmpty()) {
                item(key = "empty", span = StaggeredGridItemSpan.FullLine) {
                    Text(
                        "没有找到相关作品",
                        modifier = Modifier.padding(24.dp),
                        color = Color(0xFF999999)
                    )
                }
            }
            // Each product's key is its id, or the element's hashCode when id is null.
            items(
                count = products.size,
                key = StoreTabItemKey({ (it as DirectProductItem).id ?: it.hashCode() }, products),
                contentType = StoreTabItemContentType(products),
                span = StoreTabItemSpan({ StaggeredGridItemSpan.SingleLane }, products)
            ) { index ->
                with(StoreTabItemContent(products, onProductClick)) { invoke(index) }
            }
        }
    }
}

/** 搜索栏：输入框（显示搜索结果时带清除按钮）与“搜索”按钮，商城和社区共用。 */
@Composable
internal fun TabSearchBar(
    input: String,
    onInputChange: (String) -> Unit,
    placeholder: String,
    showingResults: Boolean,
    onClear: () -> Unit,
    onSearch: () -> Unit,
) {
    // Shared by the store and community tabs. All state is passed in, so the caller owns the input
    // text and the mode.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the field fill whatever width the search button leaves.
        OutlinedTextField(
            value = input,
            onValueChange = onInputChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text(placeholder) },
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
            trailingIcon = {
                if (showingResults) {
                    // The clear icon appears only while results are shown, so it always leaves
                    // results mode.
                    IconButton(onClick = onClear) {
                        Icon(Icons.Filled.Close, contentDescription = "清除搜索")
                    }
                }
            }
        )
        // Pressing the button only calls onSearch. Trimming and the empty check are left to the
        // caller.
        TextButton(onClick = onSearch) {
            Text("搜索", color = primaryColor)
        }
    }
}
