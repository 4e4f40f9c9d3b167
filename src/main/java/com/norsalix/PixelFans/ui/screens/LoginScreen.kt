/*
 * Draws a login screen whose three login entries (a filled button, an outlined box and a round
 * icon) call their callbacks only after the user has switched the agreement radio button on. While
 * it is off, a tap on any of them increments shakeState instead. That drives animateFloatAsState
 * into a short back-and-forth run, which the agreement row reads as a horizontal offset, and a
 * coroutine clears the state 300 ms later. The agreement text carries string annotations, so a tap
 * on either underlined title passes its annotated address and a fixed title to onAgreementClick,
 * whether or not the box is ticked. All state is held with remember inside this composable, and
 * callers see only the callbacks.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.animation.core.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.*
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.ui.theme.primaryColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every callback defaults to a no-op, so the screen renders and accepts taps with no handlers
 * supplied.
 */
@Composable
fun LoginScreen(
    onLoginClick: () -> Unit = {},
    onOtherLoginClick: () -> Unit = {},
    onWeChatLoginClick: () -> Unit = {}, // 微信登录点击事件
    onAgreementClick: (url: String, title: String) -> Unit = { _, _ -> }
) {
    // 状态：是否同意协议
    var isAgreed by remember { mutableStateOf(false) }
    // 状态：触发震动
    var shakeState by remember { mutableIntStateOf(0) }
    // 安全获取协程作用域
    val coroutineScope = rememberCoroutineScope()

    // 获取密度实例
    val density = LocalDensity.current

    // 震动动画
    val shakeOffset by animateFloatAsState(
        targetValue = if (shakeState > 0) 1f else 0f,
        animationSpec = if (shakeState > 0) {
            // 震动扭动效果
            repeatable(
                iterations = 6,
                animation = tween(50, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            )
        } else {
            // When shakeState returns to 0, the target drops to 0f with a zero-length tween, so
            // the offset snaps back instead of animating and the next shake starts again from 0f.
            tween(0)
        },
        label = "shake"
    )

    // Children draw in order, so the 300 dp background image sits under the centered content
    // column that follows and can be overlapped by it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // 顶部背景图
        Image(
            painter = painterResource(R.drawable.login_background),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .align(Alignment.TopCenter),
            contentScale = ContentScale.Crop
        )

        // 主内容区域
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // 左上角欢迎文字
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "你好,",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF333333) // 深灰色
                )
                Text(
                    text = "欢迎来到像素稀饭",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF333333) // 深灰色
                )
            }

            Spacer(modifier = Modifier.height(40.dp))

            // Logo
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFFFF5E6)), // 浅米色背景
                contentAlignment = Alignment.Center
            ) {
                // Fit keeps the image's aspect ratio inside the 100 dp rounded box, so the beige
                // background shows wherever the image does not fill it.
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground_png),
                    contentDescription = "App Logo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 标题
            Text(
                text = "",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF333333), // 深灰色
                modifier = Modifier.height(34.dp)
            )

            Spacer(modifier = Modifier.height(28.dp))

            // 登录按钮 - 主要功能按钮（实心）
            Button(
                onClick = {
                    if (isAgreed) {
                        // Only the agreed path reaches the caller; the else branch is the same
                        // gate used by the other two login entries below.
                        onLoginClick()
                    } else {
                        // 触发震动
                        shakeState++
                        // 使用协程延迟重置
                        coroutineScope.launch {
                            // 300 ms equals the six 50 ms reverse iterations of the shake spec, so
                            // the state is cleared once the run has had time to finish. Each tap
                            // launches its own timer, so with quick repeated taps the first timer
                            // to expire clears the state. A second increment while the state is
                            // already above 0 keeps the target at 1f and does not restart the
                            // animation.
                            delay(300)
                            shakeState = 0
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(50.dp),
                enabled = true, // 始终启用，状态由样式控制
                shape = RoundedCornerShape(25.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isAgreed) {
                        // Color is the only visual cue for the agreement state, because enabled
                        // stays true so that taps can still reach the shake branch.
                        primaryColor // 同意后为实心主色
                    } else {
                        Color(0xFFCCCCCC)  // 未同意时灰色
                    }
                )
            ) {
                // Button content is delegated to LoginScreenSingletons.loginButtonLabel with the
                // button's RowScope as receiver.
                LoginScreenSingletons.loginButtonLabel(this)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 其它手机号/账号登录按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(50.dp)
                    .clip(RoundedCornerShape(25.dp))
                    .border(
                        width = 1.5.dp,
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                primaryColor,
                                primaryColor.copy(alpha = 0.7f)
                            )
                        ),
                        shape = RoundedCornerShape(25.dp)
                    )
                    .clickable {
                        // clip comes before clickable in the modifier chain, so the press ripple
                        // stays inside the 25 dp rounded outline; the tap gate mirrors the main
                        // button.
                        if (isAgreed) {
                            onOtherLoginClick()
                        } else {
                            shakeState++
                            coroutineScope.launch {
                                delay(300)
                                shakeState = 0
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "其他手机号/账号登录",
                    fontSize = 16.sp,
                    color = primaryColor,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // 协议勾选 - 左对齐
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // 应用震动效果
                        translationX = if (shakeState > 0) {
                            // Maps the 0..1 animated value to -10..+10 dp. An offset of 0 gives (0
                            // - 0.5) × 20 = -10 dp, 0.5 gives 0 and 1 gives +10 dp, converted to
                            // pixels with the captured density. Reading shakeOffset inside the
                            // graphicsLayer block keeps per-frame changes in the layer phase
                            // rather than recomposing the row. When shakeState is 0, the row sits
                            // at 0 whatever the offset.
                            with(density) { ((shakeOffset - 0.5f) * 20f).dp.toPx() }
                        } else 0f
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A RadioButton stays selected once picked unless its handler changes that.
                // Flipping isAgreed here lets a second tap clear it, and every login entry reads
                // this flag at tap time.
                RadioButton(
                    selected = isAgreed,
                    onClick = {
                        // 允许取消选择
                        isAgreed = !isAgreed
                    },
                    modifier = Modifier.padding(top = 2.dp),
                    colors = RadioButtonDefaults.colors(
                        selectedColor = primaryColor // 已勾选时使用主题色
                    )
                )

                Spacer(modifier = Modifier.width(8.dp))

                // 使用ClickableText支持点击事件
                val annotatedString = buildAnnotatedString {
                    // Plain prefix with no annotation, so a tap on it matches neither tag.
                    append("登录即同意")

                    // 用户注册和服务协议链接
                    pushStringAnnotation(
                        tag = "user",
                        annotation = "https://agreements.example/user-agreement.pdf"
                    )
                    withStyle(
                        style = SpanStyle(
                            color = primaryColor,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append("《用户注册和服务协议》")
                    }
                    // pop closes the user annotation. Without it, the separator and the privacy
                    // title would also fall inside the user range, and a tap there would report
                    // the user agreement.
                    pop()

                    append("、")

                    // 隐私协议链接
                    pushStringAnnotation(
                        tag = "privacy",
                        annotation = "https://agreements.example/privacy-policy.pdf"
                    )
                    withStyle(
                        style = SpanStyle(
                            color = primaryColor,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append("《隐私协议》")
                    }
                    // Closes the privacy annotation, leaving the builder with no open annotations.
                    pop()
                }

                ClickableText(
                    modifier = Modifier.padding(top = 2.dp),
                    text = annotatedString,
                    style = TextStyle(
                        color = Color(0xFF666666),
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    ),
                    onClick = { offset ->
                        // 处理用户点击
                        annotatedString.getStringAnnotations(
                            tag = "user",
                            start = offset,
                            end = offset
                        ).firstOrNull()?.let {
                            // offset is the index of the tapped character, and a start and end
                            // both equal to it return only annotations whose range covers that
                            // character. The two ranges do not overlap, so at most one of the two
                            // lookups fires per tap, and taps on the unannotated text fire
                            // neither. The item passed on is the annotation string pushed above,
                            // paired with a fixed title.
                            onAgreementClick(
                                it.item,
                                "用户注册和服务协议"
                            )
                        }

                        // 处理隐私协议点击
                        annotatedString.getStringAnnotations(
                            tag = "privacy",
                            start = offset,
                            end = offset
                        ).firstOrNull()?.let {
                            onAgreementClick(
                                it.item,
                                "隐私协议"
                            )
                        }
                    }
                )
            }
            Spacer(modifier = Modifier.height(32.dp))

            // 其他登录方式标题
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            )  {
                // Two fixed 60 dp dividers flank the label, so the heading keeps the same width
                // whatever the screen width.
                HorizontalDivider(
                    modifier = Modifier.width(60.dp),
                    color = Color(0xFFE0E0E0)
                )

                Text(
                    text = "其他登录方式",
                    fontSize = 12.sp,
                    color = Color(0xFF999999),
                    modifier = Modifier.padding(horizontal = 12.dp)
                )

                HorizontalDivider(
                    modifier = Modifier.width(60.dp),
                    color = Color(0xFFE0E0E0)
                )
            }

            // 微信登录按钮 - 绿色圆形图标
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF07C160)) // 微信绿色背景
                    .clickable {
                        // Same agreement gate and 300 ms shake reset as the two entries above.
                        if (isAgreed) {
                            onWeChatLoginClick()
                        } else {
                            // 触发震动
                            shakeState++
                            // 使用协程延迟重置
                            coroutineScope.launch {
                                delay(300)
                                shakeState = 0
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // FillBounds stretches the icon to the 56 dp box, and the second CircleShape clip
                // keeps its corners from showing past the green circle.
                Image(
                    painter = painterResource(R.drawable.wechat_icon),
                contentDescription = "微信登录",
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.FillBounds
                )
            }

            // Because the column uses Arrangement.Center, this 24 dp bottom spacer shifts the
            // whole stack up by half its height, 12 dp.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
