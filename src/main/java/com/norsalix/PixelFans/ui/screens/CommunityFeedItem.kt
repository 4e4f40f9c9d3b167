package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.norsalix.PixelFans.api.CommunityPostDto

private class CommunityFeedItem(
    private val items: List<CommunityPostDto>,
    private val onOpenPostImageViewer: (List<String>, Int) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Change flags: bits 1-2 track the scope, bits 4-5 track the index
        var changed1 = changed
        // If the caller has not reported the scope's status, ask the composer: 4 means changed, 2
        // means unchanged.
        if ((changed and 6) == 0) {
            changed1 = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            changed1 = changed1 or (if (composer.changed(index)) 32 else 16)
        }
        // 146 means both scope (2) and index (16) were reported unchanged, so the whole item can
        // be skipped.
        if ((changed1 and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Start and end tracing are both guarded the same way, so they always pair.
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                changed1,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // The index comes from the lazy list, so this list must hold at least as many entries as
        // the list was told to show.
        val post = items.get(index)
        composer.startReplaceGroup(-1843755913)
        sourceInformation(composer, "C*1137@48640L159:HomeScreen.kt#if3sc6")
        CommunityFeedPostCard(
            post,
            onOpenPostImageViewer,
            composer,
            CommunityPostDto.`$stable`,
            0
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
