/*
 * Shows the user's purchased works grouped by artist with paging, a settings drawer, and the
 * QQ-mail binding and logout dialogs. MeTab owns all state as remembered holders and passes the
 * holders themselves to the drawer, item and dialog composables, so their writes are seen here
 * without callbacks. Signatures are loaded once and copied into backup fields, and closing the
 * drawer with unsaved edits restores those backups. A single blocking flag, available to those
 * children, lays a spinner over the whole tab while a request runs.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.DirectProductItem
import com.norsalix.PixelFans.api.WarehousePaintingArtistGroup
import com.norsalix.PixelFans.api.WarehousePaintingRequest
import com.norsalix.PixelFans.api.WarehousePreviewVo

/**
 * 我的：已购作品仓库（按画师分组、分页），右上角打开抽屉（署名设置、更多设置、退出登录），
 * 以及绑定 QQ 邮箱与注销确认两个弹窗。
 */
@Composable
internal fun MeTab(
    onLogout: () -> Unit,
    onProductClick: (DirectProductItem) -> Unit,
    onWebClick: (url: String, title: String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Shared with the warehouse items, drawer and dialogs; while true, the overlay at the end of
    // the Box takes all taps.
    val warehouseBlockingLoading = remember { mutableStateOf(false) }
    val singleCharSign = remember { mutableStateOf("") }
    val doubleCharSign = remember { mutableStateOf("") }
    val fourCharSign = remember { mutableStateOf("") }
    val englishSign = remember { mutableStateOf("") }
    val qqSign = remember { mutableStateOf("") }
    val needBindQQ = remember { mutableStateOf(false) }
    // Passed to the drawer and checked when it closes to decide whether the backups must be
    // restored.
    val isSignatureDirty = remember { mutableStateOf(false) }
    // The backups hold the last signatures known to match the server, and a closed drawer with
    // unsaved edits reverts to them.
    val backupSingleCharSign = remember { mutableStateOf("") }
    val backupDoubleCharSign = remember { mutableStateOf("") }
    val backupFourCharSign = remember { mutableStateOf("") }
    val backupEnglishSign = remember { mutableStateOf("") }

    val showBindQQDialog = remember { mutableStateOf(false) }
    val isBindingStep = remember { mutableStateOf(false) }
    val qqEmailLocal = remember { mutableStateOf("") }
    val hasSentQQMailCode = remember { mutableStateOf(false) }
    // Six slots for the mail code, one per digit box, each starting empty.
    val qqMailCodeDigits = remember { mutableStateOf(List(6) { "" }) }
    val isAuthingQQMailCode = remember { mutableStateOf(false) }
    val lastAuthedQQMailCode = remember { mutableStateOf("") }

    val showDrawer = remember { mutableStateOf(false) }
    val showMoreSettings = remember { mutableStateOf(false) }
    // Non-null while a drag-to-close runs; it becomes the target the drawer animates toward before
    // it is hidden.
    val closeByDragTargetPx = remember { mutableStateOf<Float?>(null) }
    val drawerDragOffsetPx = remember { mutableStateOf(0f) }
    // When true, the drawer hides with no exit animation; opening the drawer sets it back to
    // false.
    val skipNextExit = remember { mutableStateOf(false) }
    val logoutConfirmUntilMs = remember { mutableStateOf(0L) }
    val showLogOutConfirmDialog = remember { mutableStateOf(false) }

    var groups by remember { mutableStateOf<List<WarehousePaintingArtistGroup>>(emptyList()) }
    var warehousePage by remember { mutableIntStateOf(0) }
    // Starts at Int.MAX_VALUE so the first page is requested before the real total is known.
    var warehouseTotal by remember { mutableIntStateOf(Int.MAX_VALUE) }
    var warehouseLoading by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // 署名与 QQ；备份为上次与服务端一致的署名
    LaunchedEffect(Unit) {
        try {
            ApiClient.apiService.getSignatureAndQQ().body()?.takeIf { it.code == "200" }?.data?.let {
                // A missing signature becomes an empty string, and an absent or blank QQ marks the
                // account as needing a QQ binding.
                singleCharSign.value = it.singleSignature ?: ""
                doubleCharSign.value = it.pairSignature ?: ""
                fourCharSign.value = it.fourSignature ?: ""
                englishSign.value = it.enSignature ?: ""
                qqSign.value = it.qq ?: ""
                needBindQQ.value = it.qq.isNullOrBlank()
                // The backups are copied after the fields are set, so they match exactly what the
                // server returned.
                backupSingleCharSign.value = singleCharSign.value
                backupDoubleCharSign.value = doubleCharSign.value
                backupFourCharSign.value = fourCharSign.value
                backupEnglishSign.value = englishSign.value
            }
        } catch (e: Exception) {
            // 读取失败时保持空署名
        }
    }

    // 仓库分页：首屏加载第一页，滑到最后一组附近再加载下一页，直到取满 total
    LaunchedEffect(listState) {
        // Emits whether the last visible index is within two of the item count, paired with the
        // count. With 10 items and index 8 visible, 8 >= 8 is true. An empty list also counts as
        // near the end, so the first page loads at once.
        snapshotFlow {
            val info = listState.layoutInfo
            ((info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 2) to info.totalItemsCount
        }.collect { (nearEnd, _) ->
            if (!nearEnd || warehouseLoading || groups.size >= warehouseTotal) return@collect
            // Loading is skipped while a page is in flight or all groups are in. Because the count
            // is part of the emitted pair, a new page that leaves the list near its end emits
            // again and pulls the next page.
            warehouseLoading = true
            try {
                // warehousePage counts the pages loaded so far, so the first request asks for page
                // 1.
                val data = ApiClient.apiService.getWarehousePainting(WarehousePaintingRequest(pageNum = warehousePage + 1))
                    .body()?.takeIf { it.code == "200" }?.data
                if (data != null) {
                    groups = groups + data.list.orEmpty()
                    // An empty page stops paging by making the total equal the loaded count;
                    // otherwise the server total is used, or the loaded count when it is missing.
                    // With 20 groups and a total of 35, paging continues, while an empty page at
                    // 20 stops it.
                    warehousePage++
                    warehouseTotal = if (data.list.isNullOrEmpty()) groups.size else data.total ?: groups.size
                }
            } catch (e: Exception) {
                // 加载失败时保留已加载的分组
            } finally {
                // Reset in finally, so a failed request still lets the next scroll try again.
                warehouseLoading = false
            }
        }
    }

    // 抽屉关闭时放弃未保存的署名修改
    LaunchedEffect(showDrawer.value) {
        // Opening clears skipNextExit so the next close slides out. Closing restores the backups
        // only when edits are marked, then clears the mark.
        if (showDrawer.value) {
            skipNextExit.value = false
        } else if (isSignatureDirty.value) {
            singleCharSign.value = backupSingleCharSign.value
            doubleCharSign.value = backupDoubleCharSign.value
            fourCharSign.value = backupFourCharSign.value
            englishSign.value = backupEnglishSign.value
            isSignatureDirty.value = false
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "我的仓库",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF333333),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                IconButton(onClick = { showDrawer.value = true }) {
                    Icon(Icons.Filled.Menu, contentDescription = "设置")
                }
            }
            // The groups typed as List<Any>, the form the key and content-type helpers take.
            val items: List<Any> = groups
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp)
            ) {
                // The empty placeholder shows only after loading has ended, never during the first
                // request.
                if (groups.isEmpty() && !warehouseLoading) {
                    item { Text("仓库里还没有作品", modifier = Modifier.padding(24.dp), color = Color(0xFF999999)) }
                }
                // A group without an artistId gets a negative key from its index, for example -1
                // at index 0.
                items(
                    count = items.size,
                    key = MeTabItemKey({ index, item -> (item as WarehousePaintingArtistGroup).artistId ?: -index - 1 }, items),
                    contentType = MeTabItemContentType(items)
                ) { index ->
                    MeTabWarehouseItem(
                        items = groups,
                        capsuleShape = RoundedCornerShape(999.dp),
                        onProductClickFromWarehouse = { work: WarehousePreviewVo -> WarehouseProductClick(work, onProductClick)() },
                        scope = scope,
                        context = context,
                        warehouseBlockingLoading = warehouseBlockingLoading,
                        needBindQQ = needBindQQ,
                        showBindQQDialog = showBindQQDialog,
                        qqSign = qqSign,
                        fourCharSign = fourCharSign,
                        englishSign = englishSign,
                        singleCharSign = singleCharSign,
                        doubleCharSign = doubleCharSign
                    )(this, index)
                }
            }
        }

        // 抽屉：遮罩点击关闭；向右拖过阈值后滑出，滑出动画结束再隐藏
        val drawerWidthPx = with(density) { 140.dp.toPx() }
        // Follows the drag offset while the finger moves, or the close target once one is set. The
        // finished listener acts only in the close case, hiding the drawer and resetting both
        // values so the next open starts at 0.
        val displayOffsetPx by animateFloatAsState(
            targetValue = closeByDragTargetPx.value ?: drawerDragOffsetPx.value,
            label = "drawer_offset",
            finishedListener = {
                if (closeByDragTargetPx.value != null) {
                    showDrawer.value = false
                    closeByDragTargetPx.value = null
                    drawerDragOffsetPx.value = 0f
                }
            }
        )
        // The scrim is drawn before the drawer so it lies underneath it, and a tap on it closes
        // the drawer.
        if (showDrawer.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        showDrawer.value = false
                    }
            )
        }
        // Exit is switched off when skipNextExit is set, so the drawer vanishes at once instead of
        // sliding out.
        AnimatedVisibility(
            visible = showDrawer.value,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally { it },
            exit = if (skipNextExit.value) ExitTransition.None else slideOutHorizontally { it }
        ) {
            // Returns content called with this visibility scope; slideOutTargetPx is the 140 dp
            // drawer width in pixels, for example 420 px at a density of 3.
            HomeScreenMeTabDrawerContent(
                density = density,
                displayOffsetPx = displayOffsetPx,
                slideOutTargetPx = drawerWidthPx,
                showDrawer = showDrawer,
                closeByDragTargetPx = closeByDragTargetPx,
                drawerDragOffsetPx = drawerDragOffsetPx,
                skipNextExit = skipNextExit,
                onLogout = onLogout,
                keyboardController = keyboardController,
                focusManager = focusManager,
                scope = scope,
                singleCharSign = singleCharSign,
                isSignatureDirty = isSignatureDirty,
                doubleCharSign = doubleCharSign,
                fourCharSign = fourCharSign,
                englishSign = englishSign,
                qqSign = qqSign,
                warehouseBlockingLoading = warehouseBlockingLoading,
                needBindQQ = needBindQQ,
                backupSingleCharSign = backupSingleCharSign,
                backupDoubleCharSign = backupDoubleCharSign,
                backupFourCharSign = backupFourCharSign,
                backupEnglishSign = backupEnglishSign,
                showMoreSettings = showMoreSettings,
                onShowTerms = onWebClick,
                context = context,
                logoutConfirmUntilMs = logoutConfirmUntilMs,
                showLogOutConfirmDialog = showLogOutConfirmDialog
            )(this)
        }

        // The dialog gets the signature and QQ holders as well, so a completed binding can update
        // them directly.
        if (showBindQQDialog.value) {
            Dialog(onDismissRequest = { showBindQQDialog.value = false }) {
                Card(
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    MeTabColumnContent(
                        scope, isBindingStep, showBindQQDialog, qqEmailLocal, hasSentQQMailCode, warehouseBlockingLoading,
                        qqMailCodeDigits, isAuthingQQMailCode, lastAuthedQQMailCode, singleCharSign, doubleCharSign,
                        fourCharSign, englishSign, qqSign, needBindQQ
                    )
                }
            }
        }
        // The drawer state is passed in, so the confirm dialog can close the drawer itself.
        if (showLogOutConfirmDialog.value) {
            Dialog(onDismissRequest = { showLogOutConfirmDialog.value = false }) {
                MeTabCardContent(scope, context, showLogOutConfirmDialog, warehouseBlockingLoading, showDrawer)
            }
        }
        // 保存、绑定等请求进行中时挡住操作
        if (warehouseBlockingLoading.value) {
            // The overlay is the last child of the Box, so it covers the list and the drawer, and
            // its empty clickable swallows taps until the flag clears; dialogs open in their own
            // window and stay above it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x33000000))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
    }
}
