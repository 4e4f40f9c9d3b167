/*
 * Draws a prompt that walks the user through binding a mailbox ending in "@qq.com", using only
 * MutableState holders owned by the caller, so every step change happens by writing those holders
 * and letting Compose recompose. isBindingStep picks between an intro with cancel and continue
 * buttons and the binding form. Inside the form, hasSentQQMailCode picks between an address field
 * with a send button and a six-box code entry. Network-facing work goes to sendQqMailCode and
 * authQqMailCode, which get the shared flags so they can move the flow forward. The code boxes
 * only display digits; a hidden text field takes the actual keyboard input.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsalix.PixelFans.ui.theme.primaryColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so it can be placed straight into a caller's Column. It keeps no state
 * of its own apart from a focus requester and per-box interaction sources. Every other value it
 * reads or changes is a caller-supplied holder, so the caller's copies always show the current
 * step, typed address and code digits.
 */
@Composable
internal fun ColumnScope.MeTabColumnContent(
    scope: CoroutineScope,
    isBindingStep: MutableState<Boolean>,
    showBindQQDialog: MutableState<Boolean>,
    qqEmailLocal: MutableState<String>,
    hasSentQQMailCode: MutableState<Boolean>,
    warehouseBlockingLoading: MutableState<Boolean>,
    qqMailCodeDigits: MutableState<List<String>>,
    isAuthingQQMailCode: MutableState<Boolean>,
    lastAuthedQQMailCode: MutableState<String>,
    singleCharSign: MutableState<String>,
    doubleCharSign: MutableState<String>,
    fourCharSign: MutableState<String>,
    englishSign: MutableState<String>,
    qqSign: MutableState<String>,
    needBindQQ: MutableState<Boolean>,
) {
// Read here because LocalContext is only readable during composition; the click handler and
// effects below capture this value for later use.
val context = LocalContext.current
// Caps the content at 240dp wide so the two-button row and the six code boxes stay compact inside
// whatever container hosts it.
Column(
                    modifier = Modifier
                        .widthIn(max = 240.dp)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = when {
                            // One title serves both steps, switching as soon as isBindingStep
                            // flips.
                            isBindingStep.value -> "绑定QQ邮箱"
                            else -> "当前账号未绑定QQ"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    
                    // Fixed gap between the title and the optional hint line; it stays even when
                    // the hint is hidden.
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // 第二行：未进入绑定步骤时显示提示
                    if (!isBindingStep.value) {
                        Text(
                            text = "绑定QQ后才能保存作品",
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF888888),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    
                    // Gap before the step-specific controls below.
                    Spacer(modifier = Modifier.height(10.dp))

                    // 第三行及后续：根据状态显示不同内容
                    if (!isBindingStep.value) {
                        // 未进入绑定步骤：显示取消和进入绑定两个按钮
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Cancel hides the prompt through showBindQQDialog and clears the
                            // typed local part, so reopening the prompt starts with an empty
                            // address.
                            Button(
                                onClick = { 
                                    showBindQQDialog.value = false
                                    isBindingStep.value = false
                                    qqEmailLocal.value = ""
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(20.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFF2F2F2),
                                    contentColor = Color(0xFF666666)
                                ),
                                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)
                            ) {
                                // maxLines = 1 with zero horizontal padding keeps the label on one
                                // line inside a half-width weighted button.
                                Text(text = "取消", maxLines = 1, fontSize = 13.sp)
                            }
                            // Only flips isBindingStep; on the next recomposition the whole else
                            // branch with the address field replaces these buttons.
                            Button(
                                onClick = { 
                                    isBindingStep.value = true
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(20.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = primaryColor,
                                    contentColor = Color.White
                                ),
                                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)
                            ) {
                                // Same single-line, zero-padding label setup as the cancel button,
                                // so both halves match.
                                Text(text = "去绑定", maxLines = 1, fontSize = 13.sp)
                            }
                        }
                    } else {
                        // 绑定步骤：显示邮箱输入框，随后是发送按钮或验证码输入
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(32.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Gray rounded pill that holds both the editable part and the fixed
                            // suffix, so they read as one field.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(32.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Color(0xFFF5F5F5))
                                    .padding(horizontal = 10.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // The field takes the remaining width through weight, leaving the
                                // suffix at its natural size on the right.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Only the part before the @ is edited and stored in
                                    // qqEmailLocal; it is stored untrimmed, and trimming happens
                                    // only when sending.
                                    BasicTextField(
                                        value = qqEmailLocal.value,
                                        onValueChange = { qqEmailLocal.value = it },
                                        modifier = Modifier.weight(1f),
                                        textStyle = TextStyle(
                                            color = Color(0xFF333333),
                                            fontSize = 13.sp
                                        ),
                                        singleLine = true,
                                        cursorBrush = SolidColor(primaryColor)
                                    )
                                    // Fixed suffix text; it is never part of qqEmailLocal, so the
                                    // user cannot change the domain.
                                    Text(
                                        text = "@qq.com",
                                        color = Color(0xFF888888),
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        }

                        // Spacing between the address row and either the send button or the code
                        // boxes.
                        Spacer(modifier = Modifier.height(8.dp))

                        // Once hasSentQQMailCode becomes true, the send button is replaced by code
                        // entry, and it stays replaced until some writer sets the flag back.
                        if (!hasSentQQMailCode.value) {
                            // The click is ignored when the trimmed local part is empty, for
                            // example "   " trims to "", or while warehouseBlockingLoading is set.
                            // The button stays visually enabled, so these checks are the only
                            // gate.
                            Button(
                                onClick = {
                                    val local = qqEmailLocal.value.trim()
                                    if (local.isEmpty()) return@Button
                                    if (warehouseBlockingLoading.value) return@Button
                                    scope.launch {
                                        // Runs in the caller's scope, so the call outlives
                                        // recompositions of this branch but is cancelled with that
                                        // scope. The trimmed text, the loading flag and the sent
                                        // flag are handed over for the callee to update.
                                        sendQqMailCode(context, local, warehouseBlockingLoading, hasSentQQMailCode)
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(32.dp),
                                enabled = true,
                                shape = RoundedCornerShape(20.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = primaryColor,
                                    contentColor = Color.White
                                ),
                                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)
                            ) {
                                // Single-line label sized to fit the 32dp button height.
                                Text(text = "发送验证码", maxLines = 1, fontSize = 13.sp)
                            }
                        } else {
                            // Remembered so the same requester is tied to the hidden field below
                            // and reused by every box click across recompositions.
                            val focusRequester = remember { FocusRequester() }
                            // Keyed on the sent flag, which is always true inside this branch. The
                            // effect therefore runs once each time the code entry enters
                            // composition, not on every recomposition.
                            LaunchedEffect(hasSentQQMailCode.value) {
                                focusCodeIfSent(focusRequester, hasSentQQMailCode)
                            }

                            // Joined form of the boxes, used as an effect key, e.g.
                            // ["1","2","","","",""] gives "12".
                            val digitsString = qqMailCodeDigits.value.joinToString("")
                            // Restarts whenever the digits, the address or the sent flag changes,
                            // which cancels any run still in progress. authQqMailCode therefore
                            // sees every partial code as it is typed and gets all the holders it
                            // may reset or close.
                            LaunchedEffect(digitsString, qqEmailLocal.value, hasSentQQMailCode.value) {
                                authQqMailCode(
                                    context, digitsString, qqEmailLocal, hasSentQQMailCode, isAuthingQQMailCode, lastAuthedQQMailCode,
                                    warehouseBlockingLoading, singleCharSign, doubleCharSign, fourCharSign, englishSign,
                                    qqSign, needBindQQ, showBindQQDialog, isBindingStep, qqMailCodeDigits
                                )
                            }

                            // One box per list entry, centered with 4dp gaps; any edit through the
                            // hidden field makes the list exactly six entries.
                            Row(
                                modifier = Modifier.fillMaxWidth().height(32.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Each box's interaction source is remembered by its position in
                                // this loop; indication = null turns off the press ripple.
                                qqMailCodeDigits.value.forEach { digit ->
                                    val interactionSource = remember { MutableInteractionSource() }
                                    // Boxes only display text; they never take input themselves.
                                    Box(
                                        modifier = Modifier
                                            .size(28.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(Color(0xFFF5F5F5))
                                            .clickable(interactionSource = interactionSource, indication = null) {
                                                // Tapping any box focuses the hidden field, so
                                                // further typing goes there regardless of which box
                                                // was tapped.
                                                focusRequester.requestFocus()
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Shows an empty string for positions not yet filled.
                                        Text(
                                            text = digit,
                                            color = Color(0xFF333333),
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }
                            }

                            // Keeps only digits, capped at six, then pads to six entries. For
                            // example, "12a34" becomes ["1","2","3","4","",""], and pasting
                            // "98765432" keeps "987654". Its value is rebuilt from the list, so
                            // rejected characters vanish right away.
                            BasicTextField(
                                value = qqMailCodeDigits.value.joinToString(""),
                                onValueChange = { input ->
                                    val filtered = input.filter { it.isDigit() }.take(6)
                                    qqMailCodeDigits.value = List(6) { i -> if (i < filtered.length) filtered[i].toString() else "" }
                                },
                                modifier = Modifier
                                    .layout { _, _ -> layout(0, 0) {} } // 零尺寸，仅用于接收键盘输入
                                    .focusRequester(focusRequester),
                                singleLine = true,
                                textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
                                cursorBrush = SolidColor(Color.Transparent),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                                )
                            )
                        }
                    }
                }
}
