package com.norsalix.PixelFans.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.DirectProductItem
import com.norsalix.PixelFans.api.RecommendPageRequest
import com.norsalix.PixelFans.api.SearchDirectProductRequest
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects (shown count, last visible index) pairs and hands every piece of store state straight
 * to loadMoreStoreItems; this class keeps no state of its own.
 */
internal class StoreTabLoadMoreCollector(
    private val storePageSize: Int,
    private val searchLoading: MutableState<Boolean>,
    private val storeLoadingMore: MutableState<Boolean>,
    private val isShowingSearchResults: MutableState<Boolean>,
    private val searchPageNum: MutableIntState,
    private val searchAppliedText: MutableState<String>,
    private val searchResultList: MutableState<List<DirectProductItem>>,
    private val recommendPageNum: MutableIntState,
    private val selectedTag: MutableState<String>,
    private val recommendRequestSeq: MutableIntState,
    private val recommendList: MutableState<List<DirectProductItem>>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // For example, with 20 products shown, a last visible index of 13 or more triggers a load.
        // With none shown it never does.
        val shownCount = value.first
        val lastVisibleIndex = value.second
        // Load the next page once the last visible index comes within 7 of the shown count
        if (shownCount > 0 && lastVisibleIndex >= shownCount - 7) {
            // Runs on each emission that passes the check, including repeats of the same pair.
            loadMoreStoreItems(
                storePageSize,
                searchLoading,
                storeLoadingMore,
                isShowingSearchResults,
                searchPageNum,
                searchAppliedText,
                searchResultList,
                recommendPageNum,
                selectedTag,
                recommendRequestSeq,
                recommendList
            )
        }
    }
}

/**
 * Loads the next page of what the store grid shows, search results or the selected tag's products,
 * and appends it. Nothing starts while a load runs; an empty page leaves the page number as it was,
 * and a page for a tag or query that changed meanwhile is dropped.
 */
internal suspend fun loadMoreStoreItems(
    storePageSize: Int,
    searchLoading: MutableState<Boolean>,
    storeLoadingMore: MutableState<Boolean>,
    isShowingSearchResults: MutableState<Boolean>,
    searchPageNum: MutableIntState,
    searchAppliedText: MutableState<String>,
    searchResultList: MutableState<List<DirectProductItem>>,
    recommendPageNum: MutableIntState,
    selectedTag: MutableState<String>,
    recommendRequestSeq: MutableIntState,
    recommendList: MutableState<List<DirectProductItem>>
) {
    if (storeLoadingMore.value || searchLoading.value) return
    storeLoadingMore.value = true
    try {
        if (isShowingSearchResults.value) {
            val query = searchAppliedText.value
            val next = searchPageNum.intValue + 1
            val page = ApiClient.apiService.searchDirectProduct(
                SearchDirectProductRequest(size = storePageSize.toString(), content = query, pageNum = next)
            ).body()?.takeIf { it.code == "200" }?.data?.list
            if (!page.isNullOrEmpty() && isShowingSearchResults.value && searchAppliedText.value == query) {
                searchResultList.value = searchResultList.value + page
                searchPageNum.intValue = next
            }
        } else {
            val seq = recommendRequestSeq.intValue
            val next = recommendPageNum.intValue + 1
            val page = ApiClient.apiService.getRecommendPage(
                RecommendPageRequest(pageNum = next, size = storePageSize.toString(), tag = selectedTag.value)
            ).body()?.takeIf { it.code == "200" }?.data?.list
            if (!page.isNullOrEmpty() && recommendRequestSeq.intValue == seq) {
                recommendList.value = recommendList.value + page
                recommendPageNum.intValue = next
            }
        }
    } catch (e: Exception) {
        // 加载失败时保留已有列表，滑动到底部时会再次尝试
    } finally {
        storeLoadingMore.value = false
    }
}
