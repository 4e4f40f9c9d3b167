package com.norsalix.PixelFans.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.DirectProductItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects (last, total) pairs and hands every piece of store state straight to
 * loadMoreStoreItems; this class keeps no state of its own.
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
        // For example, with last = 20, any total of 13 or more triggers a load. A last of 0 never
        // does.
        val last = value.component1()
        val total = value.component2()
        // Load the next page once the second value comes within 7 of the first
        if (last > 0 && total >= last - 7) {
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
