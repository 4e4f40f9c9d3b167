/*
 * Draws two full-width text boxes with dashed rounded outlines, stacked with no gap: the first
 * hands a fixed document address and title to onShowTerms, the second asks for a double tap before
 * raising a logout confirmation dialog. Both pieces of state are MutableState holders owned by the
 * caller, so the deadline survives recomposition and the dialog flag is read by whoever shows the
 * dialog. invoke is meant to be called from an AnimatedVisibility content lambda, which supplies
 * the scope.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own; the two MutableState fields are written here and read elsewhere.
 */
internal class LogoutVisibilityContent(
    private val context: Context,
    private val logoutConfirmUntilMs: MutableState<Long>,
    private val showLogOutConfirmDialog: MutableState<Boolean>,
    private val onShowTerms: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        with(scope) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        // remember keeps one interaction source across recompositions, and
                        // indication = null below means taps show no ripple, so the dashed outline
                        // is the only visual cue.
                        val termsSource = remember { MutableInteractionSource() }
                        // drawBehind comes before padding in the chain, so the outline spans the
                        // whole box including the 6 dp vertical padding, and it is painted beneath
                        // the Text.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .drawBehind {
                                    // The stroke is centred on its path, so it is inset by half
                                    // its width to stay inside the bounds: at 2 px per dp, sw = 2,
                                    // topLeft = (1, 1) and width - 2 keeps the line within
                                    // 0..width.
                                    val sw = 1.dp.toPx()
                                    // Alternates 4 dp dashes with 4 dp gaps, and phase 0 starts
                                    // the pattern on a dash.
                                    val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f)
                                    drawRoundRect(
                                        color = Color(0xFFCCCCCC),
                                        topLeft = Offset(sw / 2, sw / 2),
                                        size = Size(size.width - sw, size.height - sw),
                                        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                                        style = Stroke(width = sw, pathEffect = dash)
                                    )
                                }
                                .clickable(
                                    interactionSource = termsSource,
                                    indication = null
                                ) {
                                    // Receives a fixed address and title string; what opening them
                                    // means is decided by the caller.
                                    onShowTerms(
                                        "https://terms.example/privacy-policy.pdf",
                                        "隐私协议"
                                    )
                                }
                                .padding(vertical = 6.dp),
                                    contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "隐私协议",
                                color = Color(0xFF333333),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        val logoutSource = remember { MutableInteractionSource() }
                        // Uses the same outline drawing as the first box; only the click action
                        // and label differ.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .drawBehind {
                                    val sw = 1.dp.toPx()
                                    val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f)
                                    drawRoundRect(
                                        color = Color(0xFFCCCCCC),
                                        topLeft = Offset(sw / 2, sw / 2),
                                        size = Size(size.width - sw, size.height - sw),
                                        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                                        style = Stroke(width = sw, pathEffect = dash)
                                    )
                                }
                                .clickable(
                                    interactionSource = logoutSource,
                                    indication = null
                                ) {
                                    // First tap arms the confirmation window; a second tap inside it opens the dialog
                                    val now = System.currentTimeMillis()
                                    // The comparison is strict, so a tap exactly at the deadline
                                    // still counts as the second tap. Any deadline already in the
                                    // past, such as an initial 0, arms the window. Example: a tap
                                    // at 10000 sets 11800, a tap at 11000 opens the dialog, and a
                                    // tap at 12000 arms it again.
                                    if (now > logoutConfirmUntilMs.value) {
                                        // The window lasts 1800 ms from the arming tap.
                                        logoutConfirmUntilMs.value = now + 1800L
                                        // The toast is shown only when arming, never on the
                                        // confirming tap.
                                        Toast.makeText(context, "再按一次注销账号", Toast.LENGTH_SHORT).show()
                                    } else {
                                        // The deadline is left as is, so further taps before it
                                        // passes set the flag to true again without another toast.
                                        showLogOutConfirmDialog.value = true
                                    }
                                }
                                .padding(vertical = 6.dp),
                                contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "注销账号",
                                color = Color(0xFF333333),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    }
    }
}
