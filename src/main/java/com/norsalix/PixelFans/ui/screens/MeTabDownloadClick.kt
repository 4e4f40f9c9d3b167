/*
 * Handles a tap on a warehouse preview. It starts a rotation animation, then either asks the user
 * to bind a QQ number or builds a file id and file name from the artist, work and preview fields
 * and launches a save coroutine. MeTabDownloadClick is a function object that holds every state it
 * reads or writes. handleCustomTextSealClick creates one inside coroutineScope and invokes it at
 * once. parseUpTimeToYearMonth supplies the year-month prefix of the file id.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.WarehousePaintingArtistGroup
import com.norsalix.PixelFans.api.WarehousePreviewImage
import com.norsalix.PixelFans.api.WarehousePreviewVo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private class MeTabDownloadClick(
    private val clickAnimScope: CoroutineScope,
    private val artist: WarehousePaintingArtistGroup,
    private val work: WarehousePreviewVo,
    private val preview: WarehousePreviewImage,
    private val scope: CoroutineScope,
    private val warehouseBlockingLoading: MutableState<Boolean>,
    private val clickRotation: Animatable<Float, AnimationVector1D>,
    private val needBindQQ: MutableState<Boolean>,
    private val showBindQQDialog: MutableState<Boolean>,
    private val qqSign: MutableState<String>,
    private val context: Context,
    private val fourCharSign: MutableState<String>,
    private val englishSign: MutableState<String>,
    private val singleCharSign: MutableState<String>,
    private val doubleCharSign: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Taps that arrive while the blocking loader is shown are dropped before any animation
        // starts.
        if (warehouseBlockingLoading.value) return
        clickAnimScope.launch(block = ClickRotationBlock(clickRotation))
        if (needBindQQ.value) {
            showBindQQDialog.value = true
        } else {
            val artistId = artist.artistId
            val productId = work.productId
            val sortOrder = preview.sortOrder
            val isGift = preview.isGift
            val upTime = preview.upTime
            // All five preview fields must be present and upTime must be non-blank. Otherwise the
            // tap only plays the rotation.
            if (artistId != null && productId != null && sortOrder != null && isGift != null && upTime != null && !upTime.isNullOrBlank()) {
                // 只保留 QQ 中的数字
                val qq = qqSign.value.filter { it.isDigit() }
                // A sign with no digits, such as "abc", filters to an empty string, so no save is
                // launched.
                if (qq.isNotBlank()) {
                    val yearMonth = parseUpTimeToYearMonth(upTime)
                    // An upTime that does not begin with a year and a month stops here without
                    // saving.
                    if (yearMonth.isNullOrBlank()) return
                    // The parts are joined by underscores in a fixed order. For example, yearMonth
                    // 202403, artistId 7, productId 12 and sortOrder 2 give
                    // 202403_7_12_{isGift}_2.
                    val fileId = "${yearMonth}_${artistId}_${productId}_${isGift}_${sortOrder}"
                    // A null or blank title falls back to the generic name. So sortOrder 2 of an
                    // untitled work is saved as 作品2-像素稀饭.png.
                    val workDisplayName = work.title?.takeIf { it.isNotBlank() } ?: "作品"
                    val fileName = "${workDisplayName}${sortOrder}-像素稀饭.png"
                    scope.launch(block = SaveSignatureImageBlock(qq, fileId, context, fileName, warehouseBlockingLoading, fourCharSign, englishSign, singleCharSign, doubleCharSign))
                }
            }
        }
    }
}

/** "2024-03-15 10:00:00" gives "202403"; text that does not start with a year and month gives null. */
private fun parseUpTimeToYearMonth(upTime: String): String? =
    Regex("""^(\d{4})\D(\d{1,2})""").find(upTime.trim())?.let { it.groupValues[1] + it.groupValues[2].padStart(2, '0') }

/**
 * Tap on a warehouse preview that carries custom text: runs [MeTabDownloadClick] for it, with its
 * rotation and save in this tap's coroutine.
 */
internal suspend fun handleCustomTextSealClick(
    context: Context,
    warehouseBlockingLoading: MutableState<Boolean>,
    sealRotation: Animatable<Float, AnimationVector1D>,
    group: WarehousePaintingArtistGroup,
    preview: WarehousePreviewVo,
    previewImage: WarehousePreviewImage,
    needBindQQ: MutableState<Boolean>,
    showBindQQDialog: MutableState<Boolean>,
    qqSign: MutableState<String>,
    fourCharSign: MutableState<String>,
    englishSign: MutableState<String>,
    singleCharSign: MutableState<String>,
    doubleCharSign: MutableState<String>
) = coroutineScope {
    // The same scope is passed as both the animation scope and the save scope. Because of this,
    // coroutineScope suspends until the rotation and any save started here have completed.
    MeTabDownloadClick(
        this, group, preview, previewImage, this, warehouseBlockingLoading, sealRotation,
        needBindQQ, showBindQQDialog, qqSign, context,
        fourCharSign, englishSign, singleCharSign, doubleCharSign
    )()
}
