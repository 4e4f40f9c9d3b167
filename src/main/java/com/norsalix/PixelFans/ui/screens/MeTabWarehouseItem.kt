/*
 * Renders one artist group of the warehouse list inside a lazy list. Each group gets a capsule
 * header with avatar and name, then one white card per preview. A card holds an underlined,
 * tappable title and a horizontally scrolling row of thumbnails. The class keeps the group list,
 * the product callback, a coroutine scope and the caller's MutableState flags, and invoke draws
 * items[index] from them. Tapping a type-1 thumbnail calls openStampQQInput and writes either the
 * need-to-bind flags or the account's QQ and signatures into those states. Other thumbnails with
 * non-blank text launch handleCustomTextSealClick with the same states.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.WarehousePaintingArtistGroup
import com.norsalix.PixelFans.api.WarehousePreviewVo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 仓库物品适配器
 * 
 * 负责渲染仓库列表中的单个物品项，包括：
 * - 作者分组头部（头像、昵称）
 * - 仓库预览卡片（标题、预览图）
 * - 图片点击交互
 */
class MeTabWarehouseItem(
    private val items: List<WarehousePaintingArtistGroup>,
    private val capsuleShape: RoundedCornerShape,
    private val onProductClickFromWarehouse: (WarehousePreviewVo) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val warehouseBlockingLoading: MutableState<Boolean>,
    private val needBindQQ: MutableState<Boolean>,
    private val showBindQQDialog: MutableState<Boolean>,
    private val qqSign: MutableState<String>,
    private val fourCharSign: MutableState<String>,
    private val englishSign: MutableState<String>,
    private val singleCharSign: MutableState<String>,
    private val doubleCharSign: MutableState<String>
) {
    /**
     * Draws one list entry. Its index must lie within items, because the lookup below throws
     * IndexOutOfBoundsException otherwise. The first entry gets a 7dp top gap and later ones get
     * 10dp.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // A group with a null warehousePreviewVos still renders its header and simply shows no
        // cards.
        val group = items[index]
        
        // 顶部间距，第一项特殊处理
        Spacer(modifier = Modifier.height(if (index == 0) 7.dp else 10.dp))
        
        // 渲染单个作者分组
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 作者分组头部
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Modifier order matters here. The shadow and background both follow capsuleShape,
                // and the padding comes last so it only insets the avatar and name, not the
                // capsule's fill or border.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.9.dp)
                        .shadow(0.5.dp, capsuleShape)
                        .background(Color(0xFFFAFAFA), capsuleShape)
                        .border(
                            width = 0.5.dp,
                            color = Color(0x14000000),
                            shape = capsuleShape
                        )
                        .padding(horizontal = 8.dp, vertical = 6.6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 作者头像
                    group.artistAvatarUrl?.takeIf { it.isNotBlank() }?.let { avatarUrl ->
                        AsyncImage(
                            model = avatarUrl,
                            contentDescription = group.artistName ?: "作者头像",
                            modifier = Modifier
                                .size(27.7.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    }
                    
                    // This gap is drawn even when the avatar is skipped for a null or blank URL,
                    // so the name then starts 7dp in from the padding.
                    Spacer(modifier = Modifier.width(7.dp))
                    
                    // 作者昵称
                    Text(
                        text = group.artistName ?: "",
                        color = Color(0xFF333333),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            
            // 仓库预览列表
            group.warehousePreviewVos.orEmpty().let { previews ->
                previews.forEach { preview ->
                    Spacer(modifier = Modifier.height(6.dp))
                    
                    // 单个仓库预览卡片（垂直布局）
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .shadow(1.dp, RoundedCornerShape(12.dp))
                            .background(
                                color = Color.White,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .padding(vertical = 0.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Top inset of the card. A card with neither a title nor any usable image
                        // is just this 4dp strip.
                        Spacer(modifier = Modifier.height(4.dp))
                        
                        // 标题
                        preview.title?.takeIf { it.isNotBlank() }?.let { title ->
                            val productClickInteractionSource = remember { MutableInteractionSource() }
                            // Keyed on the preview and the callback, so the click lambda keeps its
                            // identity across recompositions and is only rebuilt when either of
                            // them changes.
                            val onProductClick = remember(preview, onProductClickFromWarehouse) { {
                                onProductClickFromWarehouse(preview)
                            } }
                            // Only the title text is tappable, not the whole card. Passing
                            // indication = null means there is no ripple, only the underline hints
                            // that it can be tapped.
                            Text(
                                text = title,
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .clickable(
                                        interactionSource = productClickInteractionSource,
                                        indication = null,
                                        onClick = onProductClick
                                    ),
                                color = Color(0xFF333333),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                textDecoration = TextDecoration.Underline
                            )
                            
                            // The gap below the title exists only when a title is shown.
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                        
                        // 预览图片列表
                        val sortedPreviewImages = preview.previewUrls
                            ?.sortedWith(WarehousePreviewSortComparator())
                            ?.filter { !it.productPreview.isNullOrBlank() }
                        
                        // Sorting runs before blank entries are filtered out. For example, three
                        // URLs with one blank productPreview give two thumbnails. If previewUrls
                        // is null or every entry is blank, the whole row and its trailing spacer
                        // are skipped.
                        if (!sortedPreviewImages.isNullOrEmpty()) {
                            // The scroll sits inside the 4dp side padding, so thumbnails scroll
                            // within the padded area. Spacing between them is 4dp.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 4.dp)
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each thumbnail remembers its own press source, scale animation,
                                // coroutine scope and rotation value.
                                sortedPreviewImages.forEach { previewImage ->
                                    // 预览图容器
                                    previewImage.productPreview?.let { imageUrl ->
                                        val pressInteractionSource = remember { MutableInteractionSource() }
                                        // True while a pointer is down on this thumbnail's
                                        // clickable, because the same interaction source is passed
                                        // to it below.
                                        val isPressed by pressInteractionSource.collectIsPressedAsState()
                                        // Eases to 96% size in 90ms while pressed and back to 100%
                                        // on release. A 114.4dp thumbnail shrinks to about 109.8dp
                                        // while held.
                                        val pressScale by animateFloatAsState(
                                            targetValue = if (isPressed) 0.96f else 1f,
                                            animationSpec = tween(durationMillis = 90),
                                            label = "warehouseThumbnailPressScale"
                                        )
                                        // Coroutines launched here are cancelled when this
                                        // thumbnail leaves composition. The stamp branch uses the
                                        // class-level scope instead.
                                        val thumbnailScope = rememberCoroutineScope()
                                        // The tilt starts at 0 degrees. It is handed only to
                                        // handleCustomTextSealClick, and nothing in this file
                                        // animates it.
                                        val longPressSealRotation = remember { Animatable(0f) }
                                        
                                        AsyncImage(
                                            model = imageUrl,
                                            contentDescription = "预览图",
                                            modifier = Modifier
                                                .size(114.4.dp)
                                                .graphicsLayer {
                                                    // The scale and rotation are read inside the layer
                                                    // block, so animation frames update the drawing
                                                    // layer. Because graphicsLayer comes before clip,
                                                    // the rounded image scales and rotates as one piece.
                                                    scaleX = pressScale
                                                    scaleY = pressScale
                                                    rotationZ = longPressSealRotation.value
                                                }
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(Color(0xFFF5F5F5)) // 添加浅灰色背景，与背景色区分
                                                .clickable(
                                                    interactionSource = pressInteractionSource,
                                                    indication = null
                                                ) {
                                                    // Trimming turns a whitespace-only or null text into
                                                    // an empty string, which keeps the custom-text
                                                    // branch from running. For example, "  AB " becomes
                                                    // "AB".
                                                    val customText = previewImage.text?.trim().orEmpty()
                                                    // Type 1 is checked first, so a type-1 image with
                                                    // text still takes the stamp path. Any other type
                                                    // with empty text does nothing on tap.
                                                    if (previewImage.type == 1) {
                                                        // 印章预览
                                                        scope.launch {
                                                            // The buzz fires before the network request, so the
                                                            // tap is felt immediately.
                                                            vibrateLongPress(context)
                                                            // The loading flag is raised before the suspending
                                                            // call. openStampQQInput turns request exceptions
                                                            // into a result instead of throwing, so the flag is
                                                            // cleared on failure too.
                                                            warehouseBlockingLoading.value = true
                                                            // This call may show a toast when the signatures
                                                            // cannot be read.
                                                            val result = openStampQQInput(context = context)
                                                            warehouseBlockingLoading.value = false
                                                            // StampQQInputResult is sealed, so this when covers
                                                            // both cases without needing an else branch.
                                                            when (result) {
                                                                is StampQQInputResult.NeedBind -> {
                                                                    // NeedBind also comes back after a failed request,
                                                                    // so a network error shows the bind dialog as well.
                                                                    needBindQQ.value = true
                                                                    showBindQQDialog.value = true
                                                                }
                                                                is StampQQInputResult.Allowed -> {
                                                                    // All five values are written together. Missing
                                                                    // signatures arrive as empty strings, never null.
                                                                    qqSign.value = result.qq
                                                                    fourCharSign.value = result.fourChar
                                                                    englishSign.value = result.english
                                                                    singleCharSign.value = result.singleChar
                                                                    doubleCharSign.value = result.doubleChar
                                                                }
                                                            }
                                                        }
                                                    } else if (customText.isNotEmpty()) {
                                                        // Launched in the thumbnail's own scope, so the work
                                                        // stops if this thumbnail is disposed.
                                                        thumbnailScope.launch {
                                                            // Receives the shared loading flag, the bind flags
                                                            // and all five signature states, plus this
                                                            // thumbnail's rotation. The group, preview and image
                                                            // are passed in for context.
                                                            handleCustomTextSealClick(
                                                                context = context,
                                                                warehouseBlockingLoading = warehouseBlockingLoading,
                                                                sealRotation = longPressSealRotation,
                                                                group = group,
                                                                preview = preview,
                                                                previewImage = previewImage,
                                                                needBindQQ = needBindQQ,
                                                                showBindQQDialog = showBindQQDialog,
                                                                qqSign = qqSign,
                                                                fourCharSign = fourCharSign,
                                                                englishSign = englishSign,
                                                                singleCharSign = singleCharSign,
                                                                doubleCharSign = doubleCharSign
                                                            )
                                                        }
                                                    }
                                                },
                                            contentScale = ContentScale.Crop
                                        )
                                    }
                                }
                            }
                            
                            // The gap below the image row appears only when the row is shown.
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                    }
                }
            }
        }
    }

}

/** What the stamp preview needs: binding first, or the account's QQ and signatures. */
private sealed class StampQQInputResult {
    /**
     * Carries no data; it only tells the caller to show the bind dialog.
     */
    data object NeedBind : StampQQInputResult()
    /**
     * Every field is non-null. openStampQQInput substitutes an empty string for each signature the
     * server leaves out.
     */
    data class Allowed(
        val qq: String,
        val fourChar: String,
        val english: String,
        val singleChar: String,
        val doubleChar: String
    ) : StampQQInputResult()
}

/**
 * Reads the account's QQ and signatures for the stamp preview. Without a bound QQ, or when they
 * cannot be read (with a toast), the answer is to bind first.
 */
private suspend fun openStampQQInput(context: Context): StampQQInputResult {
    // The result is null when the body is missing, when its code is not the string "200", or when
    // the call throws.
    val data = try {
        ApiClient.apiService.getSignatureAndQQ().body()?.takeIf { it.code == "200" }?.data
    } catch (e: Exception) {
        null
    }
    // The toast appears only when the data could not be read. Data that arrives with a blank QQ
    // still returns NeedBind, but silently.
    if (data == null) Toast.makeText(context, "获取署名失败", Toast.LENGTH_SHORT).show()
    val qq = data?.qq
    // For example, data with qq = "" returns NeedBind without a toast, while data with a non-blank
    // qq goes on to Allowed.
    if (data == null || qq.isNullOrBlank()) return StampQQInputResult.NeedBind
    // Both null checks above let qq and data be used here as non-null values.
    return StampQQInputResult.Allowed(
        qq = qq,
        fourChar = data.fourSignature ?: "",
        english = data.enSignature ?: "",
        singleChar = data.singleSignature ?: "",
        doubleChar = data.pairSignature ?: ""
    )
}

/** A short buzz for a long press on a preview. */
private fun vibrateLongPress(context: Context) {
    // If no vibrator service is available, this returns quietly without a buzz.
    val vibrator = context.getSystemService(Vibrator::class.java) ?: return
    // A single 30ms pulse at the device's default strength. VibrationEffect needs API level 26 or
    // later.
    vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
}
