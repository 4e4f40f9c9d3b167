/*
 * Builds a 140 dp side drawer as a callable composable object: a scrollable signature editor with
 * a save button at the top, and at the bottom an animated extra-settings block, a "更多设置" toggle
 * row and a logout row. Every value it reads or changes lives in MutableState holders passed to
 * the constructor, so edits land in the caller's state and recomposition follows from there.
 * Typing writes the matching signature state and sets the dirty flag; the save button passes those
 * states and the backup states to syncSignatures on the supplied scope. Horizontal placement comes
 * from displayOffsetPx, while drag gestures are handed to detectDrawerDrag with the shared drag
 * states.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsalix.PixelFans.ui.theme.primaryColor
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// 我的页抽屉内容：署名设置、更多设置与退出登录。
@Suppress("EmptyFunctionBlock")
internal class HomeScreenMeTabDrawerContent(
    private val density: Density,
    private val displayOffsetPx: Float,
    private val slideOutTargetPx: Float,
    private val showDrawer: MutableState<Boolean>,
    private val closeByDragTargetPx: MutableState<Float?>,
    private val drawerDragOffsetPx: MutableState<Float>,
    private val skipNextExit: MutableState<Boolean>,
    private val onLogout: () -> Unit,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val singleCharSign: MutableState<String>,
    private val isSignatureDirty: MutableState<Boolean>,
    private val doubleCharSign: MutableState<String>,
    private val fourCharSign: MutableState<String>,
    private val englishSign: MutableState<String>,
    private val qqSign: MutableState<String>,
    private val warehouseBlockingLoading: MutableState<Boolean>,
    private val needBindQQ: MutableState<Boolean>,
    private val backupSingleCharSign: MutableState<String>,
    private val backupDoubleCharSign: MutableState<String>,
    private val backupFourCharSign: MutableState<String>,
    private val backupEnglishSign: MutableState<String>,
    private val showMoreSettings: MutableState<Boolean>,
    private val onShowTerms: (url: String, title: String) -> Unit,
    private val context: Context,
    private val logoutConfirmUntilMs: MutableState<Long>,
    private val showLogOutConfirmDialog: MutableState<Boolean>
) {
    // Renders the drawer. displayOffsetPx and slideOutTargetPx are plain Floats fixed at
    // construction, so a new offset needs a new instance rather than a state write. The outer
    // Column gets the full height from drawerModifier, which lets the weighted spacer below push
    // the bottom rows down.
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        val drawerWidth = 140.dp
        // 56 dp converted with the caller's density, e.g. 56 × 2.75 = 154 px, and passed to
        // detectDrawerDrag as its drag threshold.
        val drawerCloseThresholdPx = with(density) { 56.dp.toPx() }
        val signatureOuterShape = RoundedCornerShape(6.dp)
        val signatureInnerFieldShape = RoundedCornerShape(6.dp)
        val signatureTextDark = Color(0xFF333333)
        val signatureQqTextGray = Color(0xFF999999)
        // Order matters: offset comes before pointerInput so touches are tested where the drawer
        // is drawn, background follows both so the fill moves with the drawer, and padding comes
        // last so the white fill covers the padded area while content is inset. The offset lambda
        // rounds to whole pixels, e.g. 12.6 px becomes 13.
        val drawerModifier = Modifier
            .width(drawerWidth)
            .fillMaxHeight()
            .offset { IntOffset(displayOffsetPx.roundToInt(), 0) }
            .pointerInput(showDrawer.value, closeByDragTargetPx.value) {
                detectDrawerDrag(
                    dragThresholdPx = drawerCloseThresholdPx,
                    slideOutTargetPx = slideOutTargetPx,
                    closeByDragTargetPx = closeByDragTargetPx,
                    drawerDragOffsetPx = drawerDragOffsetPx,
                    skipNextExit = skipNextExit
                )
            }
            .background(Color.White)
            .padding(start = 9.dp, top = 44.7.dp, end = 9.dp)
        Column(modifier = drawerModifier) {
            // offset moves the section 4 dp down when drawn without changing its measured size, so
            // siblings are laid out as if it were not shifted.
            Column(modifier = Modifier.offset(y = 4.dp)) {
                Text(
                    text = "署名设置",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 7.dp),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // Each entry holds a label, its backing state and whether it is editable; only the
                // QQ entry is read-only.
                val signatureParts: List<Triple<String, MutableState<String>, Boolean>> = listOf(
                    Triple("单字署名", singleCharSign, true),
                    Triple("双字署名", doubleCharSign, true),
                    Triple("四字署名", fourCharSign, true),
                    Triple("英文署名", englishSign, true),
                    Triple("QQ", qqSign, false)
                )
                // drawBehind follows the bottom padding, so the dashed outline hugs the content
                // and the 8 dp gap stays outside it.
                Box(
                    modifier = Modifier
                        .padding(bottom = 8.dp)
                        .fillMaxWidth()
                        .drawBehind { drawDashedBorder() },
                    contentAlignment = Alignment.TopStart
                ) {
                    // verticalScroll only scrolls when the rows are taller than the height the
                    // parent column allows; the 6 dp padding sits inside the scrolling content.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(6.dp)
                    ) {
                        signatureParts.forEachIndexed { index, (label, state, editable) ->
                            if (index == signatureParts.lastIndex) {
                                Text(
                                    text = buildAnnotatedString {
                                        withStyle(
                                            androidx.compose.ui.text.SpanStyle(
                                                color = signatureTextDark,
                                                fontSize = 14.sp
                                            )
                                        ) { append("QQ") }
                                        withStyle(
                                            androidx.compose.ui.text.SpanStyle(
                                                color = signatureQqTextGray,
                                                fontSize = 7.7.sp
                                            )
                                        ) { append("（绑定后不可修改）") }
                                    }
                                )
                            } else {
                                // Every other row shows its label as plain text.
                                Text(text = label, color = Color(0xFF333333), fontSize = 14.sp)
                            }
                            Spacer(Modifier.height(1.7.dp))
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(27.dp)
                                    .clip(signatureInnerFieldShape)
                                    .background(Color(0xFFF5F5F5))
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // Each field edits its own state directly; its text is dark when
                                // editable and gray otherwise, and non-editable fields get a
                                // transparent cursor.
                                BasicTextField(
                                    value = state.value,
                                    onValueChange = { newValue ->
                                        if (editable) {
                                            state.value = newValue
                                            isSignatureDirty.value = true
                                        }
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                    enabled = editable,
                                    textStyle = TextStyle(
                                        color = if (editable) signatureTextDark else signatureQqTextGray,
                                        fontSize = 14.sp
                                    ),
                                    singleLine = true,
                                    cursorBrush = SolidColor(if (editable) primaryColor else Color.Transparent)
                                )
                            }
                            // The 2.9 dp gap goes only between rows, so the last field is followed
                            // by the 4 dp spacer before the button instead.
                            if (index != signatureParts.lastIndex) {
                                Spacer(Modifier.height(2.9.dp))
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        // The click is ignored while warehouseBlockingLoading is true. Otherwise
                        // the keyboard is hidden and focus cleared first, so pending text input is
                        // finished before the save runs in a coroutine on the caller's scope.
                        Button(
                            onClick = {
                                if (warehouseBlockingLoading.value) return@Button
                                keyboardController?.hide()
                                focusManager.clearFocus()
                                scope.launch {
                                    // All states are passed as holders, not values, so
                                    // syncSignatures reads the current text and can write back to
                                    // the signature states, the dirty flag, the QQ binding flag
                                    // and the backups.
                                    syncSignatures(
                                        context = context,
                                        warehouseBlockingLoading = warehouseBlockingLoading,
                                        singleCharSign = singleCharSign,
                                        doubleCharSign = doubleCharSign,
                                        englishSign = englishSign,
                                        fourCharSign = fourCharSign,
                                        qqSign = qqSign,
                                        needBindQQ = needBindQQ,
                                        isSignatureDirty = isSignatureDirty,
                                        backupSingleCharSign = backupSingleCharSign,
                                        backupDoubleCharSign = backupDoubleCharSign,
                                        backupFourCharSign = backupFourCharSign,
                                        backupEnglishSign = backupEnglishSign
                                    )
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(27.dp),
                            shape = signatureOuterShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = primaryColor
                            ),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)
                        ) {
                            Text(text = "保存", color = Color.White, fontSize = 14.sp)
                        }
                    }
                }
            }
            // Takes all height left after the signature section, pinning the settings block and
            // the two rows to the bottom of the drawer.
            Spacer(Modifier.weight(1f))
            // Opening fades in and expands from the bottom edge over 160 ms; closing shrinks
            // toward the bottom and fades over 140 ms, so the block appears to grow upward above
            // the "更多设置" row.
            AnimatedVisibility(
                visible = showMoreSettings.value,
                enter = fadeIn(
                    animationSpec = tween(durationMillis = 160),
                    initialAlpha = 0f
                ) + expandVertically(
                    animationSpec = tween(durationMillis = 160),
                    expandFrom = Alignment.Bottom
                ),
                exit = shrinkVertically(
                    animationSpec = tween(durationMillis = 140),
                    shrinkTowards = Alignment.Bottom
                ) + fadeOut(
                    animationSpec = tween(durationMillis = 140),
                    targetAlpha = 0f
                )
            ) {
                // A new LogoutVisibilityContent is built on each recomposition and invoked with
                // this AnimatedVisibilityScope as its argument.
                LogoutVisibilityContent(context, logoutConfirmUntilMs, showLogOutConfirmDialog, onShowTerms)(this)
            }
            // Remembered so the same source survives recomposition; with indication = null the row
            // shows no press ripple.
            val moreSettingsInteractionSource = remember { MutableInteractionSource() }
            // Tapping flips showMoreSettings, which drives the AnimatedVisibility above.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind { drawDashedBorder() }
                    .clickable(
                        interactionSource = moreSettingsInteractionSource,
                        indication = null,
                        onClick = { showMoreSettings.value = !showMoreSettings.value }
                    )
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "更多设置",
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            val logoutInteractionSource = remember { MutableInteractionSource() }
            // The 12 dp outer padding comes before drawBehind and clickable, so the outline and
            // tap area exclude that margin, while the 6 dp inner padding lies inside both.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .drawBehind { drawDashedBorder() }
                    .clickable(
                        interactionSource = logoutInteractionSource,
                        indication = null,
                        onClick = {
                            showDrawer.value = false
                            onLogout()
                        }
                    )
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "退出登录",
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    // Outlines the receiver's bounds with a 1 dp gray dashed rounded rectangle: 4 dp dashes, 4 dp
    // gaps and 6 dp corners.
    private fun DrawScope.drawDashedBorder() {
        val borderWidth = 1.dp.toPx()
        val pattern = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f)
        // A stroke is centered on its path, so the rectangle is inset by half the width on each
        // side to keep the line inside the bounds. At density 3 the width is 3 px, the rectangle
        // starts at 1.5 px and is the full width minus 3 px wide.
        val halfStroke = borderWidth / 2f
        drawRoundRect(
            color = Color(0xFFCCCCCC),
            topLeft = Offset(halfStroke, halfStroke),
            size = Size(size.width - borderWidth, size.height - borderWidth),
            cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
            style = Stroke(width = borderWidth, pathEffect = pattern)
        )
    }
}
