/*
 * Builds the order confirmation screen for one ShowProductInfoData and turns the buyer's choices
 * into an order submission. The screen keeps its state in remembered MutableState holders:
 * whole-set mode, the chosen sort orders, the payment method, agreement and the paying flag.
 * Tapping pay passes these holders, not their values, to handleSubmit. handleSubmit checks the
 * selection, works out quantity, payType, sort list and amount, builds an OrderSubmitRequest and
 * launches submitOrder. The bottom bar total uses the same set-price-or-unit-price rule as
 * handleSubmit, so the amount shown matches the amount sent.
 */
package com.norsalix.PixelFans.ui.screens

import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.api.OrderSubmitRequest
import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.ui.theme.primaryColor
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Order confirmation screen: product thumbnails with per-item or whole-set selection,
// payment method choice, buyer notice, agreement and the total price with the pay button.
@Composable
fun ConfirmOrderScreen(item: ShowProductInfoData, onBack: () -> Unit) {
    // System back goes through the same onBack callback as the arrow icon in the header.
    BackHandler(onBack = onBack)
    // Holds either "wechat" or "alipay" and starts on "wechat". It is kept as a holder so
    // handleSubmit can read it; there "wechat" maps to payType "2" and any other value to "1".
    val selectedPaymentState = remember { mutableStateOf("wechat") }
    var selectedPayment by selectedPaymentState
    var agreed by remember { mutableStateOf(true) }
    // Keyed on purchasedList, so the flag is set up again whenever that list changes. Whole-set
    // mode starts on only when nothing has been bought yet (list null or empty), and starts off
    // otherwise.
    val isWholeSetState = remember(item.purchasedList) { mutableStateOf(item.purchasedList.isNullOrEmpty()) }
    var isWholeSet by isWholeSetState
    var isPolicyOpen by remember { mutableStateOf(false) }
    // Sort orders the buyer picked one by one. It starts empty; the LaunchedEffect below fills it
    // with every unbought sort order while a first purchase is in whole-set mode.
    val selectedSortOrdersState = remember { mutableStateOf<Set<Int>>(emptySet()) }
    var selectedSortOrders by selectedSortOrdersState
    // While true, a second pay tap is ignored and the loading animation is drawn over the screen.
    val isPayingState = remember { mutableStateOf(false) }
    var isPaying by isPayingState
    // lastToastTime and currentToast let handleSubmit show the "select first" toast at most once
    // per 2000 ms and cancel the toast still on screen.
    val lastToastTime = remember { mutableStateOf(0L) }
    val currentToast = remember { mutableStateOf<Toast?>(null) }
    var lastPayClickTime by remember { mutableStateOf(0L) }
    var payOrderNo by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Null when the composition context is not an Activity; the pay button then does nothing.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().padding(top = 0.dp), contentAlignment = Alignment.Center) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = "确认订单", color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(4.dp))
                    Box(Modifier.width(28.dp).height(3.dp).background(primaryColor, RoundedCornerShape(1.5.dp)))
                }
                Icon(
                    Icons.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 14.dp)
                        .size(24.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onBack() },
                    tint = Color(0xFF333333)
                )
            }
            // weight(1f) gives the scrolling body whatever height the header and bottom bar leave
            // over, so the pay bar stays pinned at the bottom.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .shadow(elevation = 3.dp, shape = RoundedCornerShape(12.dp), clip = false)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    Column {
                        Text(text = "作品信息", color = Color.Black, fontSize = 14.7.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(7.7.dp))
                        // An empty string means the whole-set hint is hidden; any other text is
                        // drawn next to the info icon.
                        var wholeSetTip by remember { mutableStateOf("") }
                        // Previews are ordered by sortOrder, with a null sortOrder placed last via
                        // Int.MAX_VALUE. Entries with no preview URL are dropped, which is what
                        // lets the !! on productPreview further down hold.
                        val previews = item.productPreviewVoList
                            ?.sortedBy { it.sortOrder ?: Int.MAX_VALUE }
                            ?.filter { it.productPreview != null }
                            ?: emptyList()
                        val purchasedSet = item.purchasedList?.toSet() ?: emptySet()
                        val hasPurchased = purchasedSet.isNotEmpty()
                        // Built from the filtered previews, so only items that are shown count.
                        // For example, sort orders 1, 2, 3 with purchasedList [2] give {1, 3}.
                        val notPurchasedSortOrders = previews
                            .mapNotNull { it.sortOrder }
                            .filter { it !in purchasedSet }
                            .toSet()

                        // In whole-set mode, tapping one item leaves the mode and selects every
                        // other unbought item: with {1, 2, 3}, tapping 2 gives isWholeSet false
                        // and {1, 3}. Otherwise the item is added or removed.
                        fun toggleThumbnailSelection(sortOrder: Int) {
                            if (isWholeSet) {
                                isWholeSet = false
                                selectedSortOrders = notPurchasedSortOrders - sortOrder
                            } else {
                                val next = if (sortOrder in selectedSortOrders) {
                                    selectedSortOrders - sortOrder
                                } else {
                                    selectedSortOrders + sortOrder
                                }
                                // Only on a first purchase does picking every item by hand switch
                                // back to whole-set mode; with {1, 3} selected, tapping 2 makes
                                // {1, 2, 3} and sets isWholeSet. After an earlier purchase the
                                // mode stays off.
                                if (!hasPurchased && next == notPurchasedSortOrders) {
                                    isWholeSet = true
                                }
                                selectedSortOrders = next
                            }
                        }

                        // A first purchase in whole-set mode selects every item that is not bought yet
                        LaunchedEffect(hasPurchased, isWholeSet, notPurchasedSortOrders) {
                            // The effect runs again whenever one of its three keys changes, so
                            // turning whole-set mode back on selects all unbought items again.
                            if (!hasPurchased && isWholeSet) {
                                selectedSortOrders = notPurchasedSortOrders
                            }
                        }
                        // Thumbnails are laid out three per row; seven previews, for example, give
                        // rows of 3, 3 and 1.
                        previews.chunked(3).forEach { rowItems ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                rowItems.forEach { preview ->
                                    val sortOrder = preview.sortOrder
                                    val url = preview.productPreview!!
                                    // Items with no sortOrder, or already bought, get no click
                                    // handler and no check circle.
                                    val selectable = sortOrder != null && sortOrder !in purchasedSet
                                    // In whole-set mode every selectable item shows as checked,
                                    // whatever selectedSortOrders holds at that moment.
                                    val selected = selectable && sortOrder != null &&
                                        (isWholeSet || sortOrder in selectedSortOrders)
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .aspectRatio(1f)
                                            .then(
                                                if (selectable && sortOrder != null) {
                                                    // The whole tile is a tap target, and so is the
                                                    // check circle drawn over its corner; both call the
                                                    // same local toggle.
                                                    Modifier.clickable(
                                                        interactionSource = remember { MutableInteractionSource() },
                                                        indication = null
                                                    ) { toggleThumbnailSelection(sortOrder) }
                                                } else {
                                                    Modifier
                                                }
                                            )
                                    ) {
                                        // Coil loads the preview URL into a square crop, with a
                                        // light grey background behind it while it loads.
                                        AsyncImage(
                                            model = url,
                                            contentDescription = "预览",
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(Color(0xFFF5F5F5)),
                                            contentScale = ContentScale.Crop
                                        )
                                        if (selectable && sortOrder != null) {
                                            val checkSize = 17.7.dp
                                            val checkShape = RoundedCornerShape(checkSize / 2)
                                            // The shared size, position and click handler are
                                            // built once; the filled or outlined look is appended
                                            // below, depending on selected.
                                            val checkModifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .padding(4.dp)
                                                .size(checkSize)
                                                .clickable(
                                                    interactionSource = remember { MutableInteractionSource() },
                                                    indication = null
                                                ) { toggleThumbnailSelection(sortOrder) }
                                            Box(
                                                modifier = if (selected) {
                                                    checkModifier.background(primaryColor, checkShape)
                                                } else {
                                                    checkModifier
                                                        .background(Color.Transparent)
                                                        .border(0.5.dp, Color(0xFFBEBEBE), checkShape)
                                                },
                                                contentAlignment = Alignment.Center
                                            ) {
                                                if (selected) {
                                                    Icon(
                                                        Icons.Filled.Check,
                                                        contentDescription = null,
                                                        modifier = Modifier.size(9.dp),
                                                        tint = Color.White
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                                // Keep the grid at three columns on the last row
                                if (rowItems.size < 3) {
                                    // A short last row is padded with spacers that use the same
                                    // weight and aspect ratio. One item, for example, gets two
                                    // spacers, so it keeps one third of the width.
                                    repeat(3 - rowItems.size) {
                                        Spacer(Modifier.weight(1f).aspectRatio(1f))
                                    }
                                }
                            }
                            Spacer(Modifier.height(11.dp))
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The whole-set switch only reacts to taps when nothing has been
                            // bought yet; after a purchase it is fixed and shows a grey cross.
                            Row(
                                modifier = if (hasPurchased) {
                                    Modifier
                                } else {
                                    Modifier.clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        // Turning whole-set mode on selects every unbought item,
                                        // and turning it off clears the selection completely
                                        // rather than keeping earlier picks.
                                        isWholeSet = !isWholeSet
                                        selectedSortOrders = if (isWholeSet) notPurchasedSortOrders else emptySet()
                                    }
                                },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                val boxModifier = Modifier.size(17.7.dp)
                                // There are three looks: an outlined circle with a cross after a
                                // purchase, a filled circle with a check in whole-set mode, and an
                                // empty outlined circle otherwise.
                                Box(
                                    modifier = if (hasPurchased) {
                                        boxModifier
                                            .background(Color.White, RoundedCornerShape(8.85.dp))
                                            .border(1.dp, Color(0xFFBEBEBE), RoundedCornerShape(8.85.dp))
                                    } else if (isWholeSet) {
                                        boxModifier.background(primaryColor, RoundedCornerShape(8.85.dp))
                                    } else {
                                        boxModifier
                                            .background(Color.White, RoundedCornerShape(8.85.dp))
                                            .border(1.dp, Color(0xFFBEBEBE), RoundedCornerShape(8.85.dp))
                                    },
                                    contentAlignment = Alignment.Center
                                ) {
                                    if (hasPurchased) {
                                        Text(
                                            text = "×",
                                            modifier = Modifier.offset(y = (-2.7).dp),
                                            color = Color(0xFFBEBEBE),
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    } else if (isWholeSet) {
                                        Icon(
                                            Icons.Filled.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(11.dp),
                                            tint = Color.White
                                        )
                                    }
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // isTipShown is read during composition, so each tap flips the
                                    // hint against the state the buyer currently sees.
                                    val isTipShown = wholeSetTip.isNotEmpty()
                                    val wholeSetInfo = "仅首次购买可享受整套优惠价格"

                                    // This local version shows or hides the hint in one step. It
                                    // shadows the file-level toggleWholeSetInfo, whose parameters
                                    // differ and which types the text in character by character.
                                    fun toggleWholeSetInfo() {
                                        scope.launch {
                                            wholeSetTip = if (isTipShown) "" else wholeSetInfo
                                        }
                                    }

                                    Text(text = " 整套购买", color = Color.Black, fontSize = 13.sp)
                                    Spacer(Modifier.width(2.dp))
                                    Icon(
                                        Icons.Filled.Info,
                                        contentDescription = "整套购买说明",
                                        modifier = Modifier
                                            .size(12.dp)
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null
                                            ) { toggleWholeSetInfo() },
                                        tint = Color(0xFFBEBEBE)
                                    )
                                    // The hint text itself is also a tap target and hides the hint
                                    // again.
                                    if (wholeSetTip.isNotEmpty()) {
                                        Spacer(Modifier.width(0.dp))
                                        Text(
                                            text = wholeSetTip,
                                            modifier = Modifier.clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null
                                            ) { toggleWholeSetInfo() },
                                            color = Color(0xFF666666),
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                            }
                            // The card header shows item.price as it stands, or "0" when it is
                            // null or blank, no matter what is selected; the computed total is
                            // shown only in the bottom bar.
                            Text(
                                text = "￥" + (item.price?.takeIf { it.isNotBlank() } ?: "0"),
                                color = Color(0xFF333333),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .shadow(elevation = 3.dp, shape = RoundedCornerShape(12.dp), clip = false)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    Column {
                        Text(text = "付款方式", color = Color.Black, fontSize = 14.7.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        // Tapping anywhere on the row picks this method; the filled or outlined
                        // circle on the right reflects selectedPayment.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { selectedPayment = "wechat" }
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(28.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(Color.Transparent),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Image(
                                        painter = painterResource(R.drawable.wx_pay),
                                        contentDescription = "微信支付",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit
                                    )
                                }
                                Text(text = "  微信支付", color = Color.Black, fontSize = 14.sp)
                            }
                            if (selectedPayment == "wechat") {
                                // The selected method gets a filled circle with a check, and the
                                // other gets an empty outlined circle; the same pattern repeats
                                // for the second method.
                                Box(
                                    modifier = Modifier
                                        .size(20.dp)
                                        .background(primaryColor, RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Filled.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = Color.White
                                    )
                                }
                            } else {
                                Box(
                                    Modifier
                                        .size(20.dp)
                                        .background(Color.White, RoundedCornerShape(10.dp))
                                        .border(1.dp, Color(0xFFBEBEBE), RoundedCornerShape(10.dp))
                                )
                            }
                        }
                        // Tapping this row sets selectedPayment to "alipay", which handleSubmit
                        // sends as payType "1".
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { selectedPayment = "alipay" }
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(28.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(Color.Transparent),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Image(
                                        painter = painterResource(R.drawable.ali_pay),
                                        contentDescription = "支付宝支付",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit
                                    )
                                }
                                Text(text = "  支付宝支付", color = Color.Black, fontSize = 14.sp)
                            }
                            if (selectedPayment == "alipay") {
                                Box(
                                    modifier = Modifier
                                        .size(20.dp)
                                        .background(primaryColor, RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Filled.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = Color.White
                                    )
                                }
                            } else {
                                Box(
                                    Modifier
                                        .size(20.dp)
                                        .background(Color.White, RoundedCornerShape(10.dp))
                                        .border(1.dp, Color(0xFFBEBEBE), RoundedCornerShape(10.dp))
                                )
                            }
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .shadow(elevation = 3.dp, shape = RoundedCornerShape(12.dp), clip = false)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    Column {
                        Text(text = "买家须知", color = Color.Black, fontSize = 14.7.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        // The product's own notice text is shown when it is not blank; otherwise a
                        // fixed notice string is used.
                        Text(
                            text = item.text?.takeIf { it.isNotBlank() }
                                ?: "您了解并同意，星河小店在线销售的商品为在线下载的虚拟数字化商品，属于不宜退、换货的特殊商品。您在星河小店购买商品时已经明确了解和知悉所售商品的所有属性，除经与商家另行协商一致外，上述商品一经出售概不退换，商家有权拒绝您的退、换货申请，且商家与平台方不承担任何责任。若您不同意本条款，请您立即停止在星河小店平台的商品交易活动。否则，视为您已了解并同意本条款。",
                            color = Color(0xFF666666),
                            fontSize = 12.sp
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Tapping anywhere on the row flips agreed, which starts as true. The pay button
                // is only clickable while it is true.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { agreed = !agreed },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val agreeModifier = Modifier.size(14.dp)
                    Box(
                        modifier = if (agreed) {
                            agreeModifier.background(primaryColor, RoundedCornerShape(7.dp))
                        } else {
                            agreeModifier
                                .background(Color.White, RoundedCornerShape(7.dp))
                                .border(1.dp, Color(0xFFBEBEBE), RoundedCornerShape(7.dp))
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        if (agreed) {
                            Icon(
                                Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(9.dp),
                                tint = Color.White
                            )
                        }
                    }
                    Spacer(Modifier.width(4.4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "我已阅读并了解 ",
                            color = Color(0xFF666666),
                            fontSize = 12.sp,
                            overflow = TextOverflow.Clip,
                            maxLines = 1
                        )
                        // Sets isPolicyOpen, which makes PdfViewScreen show at the end of this
                        // composable until its close callback clears the flag.
                        Text(
                            text = "《用户版权声明承诺》",
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { isPolicyOpen = true },
                            color = primaryColor,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Clip,
                            maxLines = 1
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 22.7.dp)
            ) {
                // These are recomputed from the full productPreviewVoList, including entries with
                // no preview URL, in the same way as handleSubmit's signableSortOrders, so the
                // total matches the amount submitted.
                val purchased = item.purchasedList?.toSet() ?: emptySet()
                val notPurchased = item.productPreviewVoList
                    ?.mapNotNull { it.sortOrder }
                    ?.filter { it !in purchased }
                    ?.toSet()
                    ?: emptySet()
                val noPurchaseYet = purchased.isEmpty()
                // Three cases: nothing left to buy gives an empty set; a first purchase in
                // whole-set mode orders everything unbought; any other case orders the hand-picked
                // set.
                val orderSortOrders = when {
                    notPurchased.isEmpty() -> emptySet()
                    noPurchaseYet && isWholeSet -> notPurchased
                    else -> selectedSortOrders
                }
                // An empty unbought set never counts as selecting all, so a fully bought product
                // can never get the set price.
                val selectsAll = notPurchased.isNotEmpty() && orderSortOrders == notPurchased
                // The set price only applies to a first purchase of the whole set
                val useSetPrice = noPurchaseYet && isWholeSet && selectsAll
                // A null or blank unit price is treated as "0". totalPrice starts as the set
                // price, falling back to the unit price when item.price is blank.
                val onePrice = item.onePrice?.takeIf { it.isNotBlank() } ?: "0"
                var totalPrice = item.price?.takeIf { it.isNotBlank() } ?: onePrice
                // Without the set price, the total is unit price times item count. For example,
                // "9.90" for 3 items gives "29.70". A unit price BigDecimal can't parse throws and
                // the total shows "0".
                if (!useSetPrice) {
                    totalPrice = try {
                        BigDecimal(onePrice).multiply(BigDecimal(orderSortOrders.size)).toPlainString()
                    } catch (e: Exception) {
                        "0"
                    }
                }
                Row(modifier = Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "合计：", color = Color.Black, fontSize = 14.sp)
                    Text(
                        text = "￥$totalPrice",
                        color = primaryColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Without agreement the button gets a paler fill and no click handler at all.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .background(
                            if (agreed) primaryColor else Color(0xFFFFBFD6),
                            RoundedCornerShape(24.dp)
                        )
                        .padding(horizontal = 32.dp, vertical = 10.dp)
                        .then(
                            if (agreed) {
                                Modifier.clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) {
                                    // The tap is ignored when there is no Activity or a payment is
                                    // already running. Setting isPaying before the launch stops a
                                    // second quick tap from starting a second submission.
                                    if (activity != null && !isPaying) {
                                        lastPayClickTime = System.currentTimeMillis()
                                        payOrderNo = null
                                        isPaying = true
                                        scope.launch {
                                            // The state holders are passed instead of their
                                            // values, so handleSubmit reads the selection as it is
                                            // when it runs. isPaying drops back to false as soon
                                            // as handleSubmit returns, including after its early
                                            // returns.
                                            handleSubmit(
                                                activity, context, item, scope, isWholeSetState, selectedSortOrdersState,
                                                lastToastTime, currentToast, selectedPaymentState, isPayingState
                                            )
                                            isPaying = false
                                        }
                                    }
                                }
                            } else {
                                Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "立即支付", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        // Drawn after the Column inside the same Box, so the loading animation sits on top of the
        // screen while isPaying is true.
        if (isPaying) {
            // GIF-capable loader for the payment progress animation
            val imageLoader = remember(context) {
                ImageLoader.Builder(context)
                    .components {
                        // On API 28 and above, Coil decodes the animation with the platform
                        // ImageDecoder; below that, it uses its own GifDecoder.
                        if (Build.VERSION.SDK_INT >= 28) {
                            add(ImageDecoderDecoder.Factory())
                        } else {
                            add(GifDecoder.Factory())
                        }
                    }
                    .build()
            }
            Box(Modifier.fillMaxSize()) {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(R.drawable.xf_loding).build(),
                    contentDescription = "支付中",
                    imageLoader = imageLoader,
                    modifier = Modifier.align(Alignment.Center).size(97.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
    // The PDF viewer is composed only while isPolicyOpen is true; its trailing lambda closes it
    // again.
    if (isPolicyOpen) {
        PdfViewScreen(
            "https://files.example/user-copyright-statement.pdf",
            "用户版权声明承诺"
        ) { isPolicyOpen = false }
    }
}

/**
 * 切换缩略图选择状态
 */
private fun toggleThumbnailSelection(
    isItemSig: Boolean,
    signableSortOrders: Set<Int>,
    selectedThumbnails: MutableState<Set<Int>>,
    isAllSelected: MutableState<Boolean>,
    sortOrder: Int
) {
    // Adds sortOrder to the set if it is missing and removes it if present. The select-all flag
    // then becomes true only when isItemSig is false and the new set equals signableSortOrders.
    // For example, signable {1, 2} with {1} selected and 2 tapped gives {1, 2} and a true flag.
    selectedThumbnails.value =
        if (sortOrder in selectedThumbnails.value) {
            selectedThumbnails.value - sortOrder
        } else {
            selectedThumbnails.value + sortOrder
        }
    // 只有全部选中时才自动勾选全选按钮
    isAllSelected.value = if (isItemSig) false else (selectedThumbnails.value == signableSortOrders)
}

/**
 * 切换全选状态
 */
private fun toggleAllThumbnails(
    signableSortOrders: Set<Int>,
    isAllSelected: MutableState<Boolean>,
    selectedThumbnails: MutableState<Set<Int>>
) {
    // The flag is flipped first, so the branch below acts on its new value.
    isAllSelected.value = !isAllSelected.value
    // Turning select-all on replaces the selection with every signable sort order; turning it off
    // empties the selection instead of keeping earlier picks.
    if (isAllSelected.value) {
        selectedThumbnails.value = signableSortOrders
    } else {
        selectedThumbnails.value = emptySet()
    }
}

/**
 * 切换信息展开/收起状态
 */
private fun toggleWholeSetInfo(
    scope: CoroutineScope,
    isExpanded: Boolean,
    infoMessage: String,
    displayText: MutableState<String>
) {
    // The work runs in scope so the 40 ms delays can animate the text without blocking the caller.
    scope.launch {
        // When expanded, one character is removed every 40 ms until nothing is left; a
        // 14-character hint takes about 560 ms to vanish.
        if (isExpanded) {
            var current = displayText.value
            while (current.isNotEmpty()) {
                current = current.dropLast(1)
                displayText.value = current
                delay(40)
            }
            // Leaves the text empty even when it was already empty on entry.
            displayText.value = ""
        } else {
            // The text is cleared first so the typing always starts from nothing, even if a
            // partial hint was showing.
            displayText.value = ""
            // Each step shows one more character of infoMessage: first 1, then 2, up to its full
            // length, 40 ms apart.
            infoMessage.forEachIndexed { idx, _ ->
                displayText.value = infoMessage.substring(0, idx + 1)
                delay(40)
            }
        }
    }
}

/**
 * 处理提交订单逻辑
 */
private fun handleSubmit(
    activity: Activity?,
    context: Context,
    data: ShowProductInfoData,
    scope: CoroutineScope,
    isAllSelected: MutableState<Boolean>,
    selectedThumbnails: MutableState<Set<Int>>,
    lastToastTime: MutableState<Long>,
    currentToast: MutableState<Toast?>,
    selectedPayMethod: MutableState<String>,
    isPaying: MutableState<Boolean>
) {
    // With no Activity the order can't be handed on, so a short toast is shown and nothing is
    // submitted.
    if (activity == null) {
        Toast.makeText(context, "无法拉起微信，请稍后重试", Toast.LENGTH_SHORT).show()
        return
    }
    // 获取签名份数
    val productId = data.id
    val purchased = data.purchasedList?.toSet() ?: emptySet()
    // Unbought sort orders are taken from the full preview list, entries with no preview URL
    // included, matching the bottom bar total on the screen.
    val signableSortOrders = data.productPreviewVoList
        ?.mapNotNull { it.sortOrder }
        ?.filter { it !in purchased }
        ?.toSet() ?: emptySet()
    // When every item is already bought there is nothing to order, so a toast says so and the
    // function returns.
    if (signableSortOrders.isEmpty()) {
        Toast.makeText(context, "您已全部购买", Toast.LENGTH_SHORT).show()
        return
    }
    // Same rule as the screen's orderSortOrders: a first purchase in whole-set mode orders
    // everything unbought; otherwise the hand-picked set is used.
    val signListParamList = if (signableSortOrders.isEmpty()) emptySet() else if (purchased.isEmpty() && isAllSelected.value) signableSortOrders else selectedThumbnails.value
    // With nothing selected the toast is throttled: a tap at 0 ms shows it, a tap at 1500 ms is
    // silent and a tap at 2500 ms shows it again.
    if (signListParamList.isEmpty()) {
        val now = System.currentTimeMillis()
        if (now - lastToastTime.value > 2000) {
            lastToastTime.value = now
            // Any toast still showing is cancelled before the new one, so they don't queue up.
            currentToast.value?.cancel()
            val toast = Toast.makeText(context, "请先选择要购买的作品", Toast.LENGTH_SHORT)
            currentToast.value = toast
            toast.show()
            // The new toast is handed to dismissToastLater in scope, and currentToast keeps it for
            // the next cancel.
            scope.launch { dismissToastLater(toast) }
        }
        return
    }
    // The set price only applies to a first purchase in whole-set mode that covers every unbought
    // item; these are the same conditions as useSetPrice on the screen.
    val isAllProduct =
        (purchased.isEmpty() && isAllSelected.value && signableSortOrders.isNotEmpty() && signListParamList == signableSortOrders)
    // quantity is an empty string when every remaining item is ordered, and the count as a string
    // otherwise; 2 of 5 unbought gives "2".
    val signListSize = if (signableSortOrders.isNotEmpty() && signListParamList == signableSortOrders) "" else signListParamList.size.toString()
    // selectedPayMethod "wechat" gives "2"; "alipay" or any other value gives "1".
    val payType = if (selectedPayMethod.value == "wechat") "2" else "1" // 2=微信
    // Sort orders are sent in ascending order as strings; {3, 1} becomes ["1", "3"].
    val signListIdParamList = signListParamList.sorted().map { it.toString() }
    // The all flag is "1" whenever every remaining item is ordered, even after an earlier
    // purchase, while the set price additionally needs isAllProduct.
    val productSignType =
        if (signableSortOrders.isNotEmpty() && signListParamList == signableSortOrders) {
            "1"
        } else {
            "2"
        }
    // The set price falls back to the unit price when blank. Otherwise the amount is unit price
    // times count, for example "5" and 2 items give "10". An unparseable unit price gives "0".
    val priceParam = if (isAllProduct) {
        val onePrice = data.onePrice?.takeIf { it.isNotBlank() } ?: "0"
        data.price?.takeIf { it.isNotBlank() } ?: onePrice
    } else {
        val onePrice = data.onePrice?.takeIf { it.isNotBlank() } ?: "0"
        try {
            BigDecimal(onePrice).multiply(
                BigDecimal(
                    signListParamList.size
                )
            ).toPlainString()
        } catch (e: Exception) {
            "0"
        }
    }
    // signature is always sent empty here, and title falls back to an empty string when it is
    // null.
    val orderReq = OrderSubmitRequest(
        quantity = signListSize,
        payType = payType,
        productId = productId?.toString() ?: "",
        signature = "",
        totalAmount = priceParam,
        sortList = signListIdParamList,
        title = data.title ?: "",
        all = productSignType
    )
    // submitOrder runs in its own coroutine, so handleSubmit returns right after queueing it. The
    // payment and paying holders go along with the request.
    scope.launch {
        submitOrder(orderReq, productId, context, activity, isPaying, selectedPayMethod)
    }
}
