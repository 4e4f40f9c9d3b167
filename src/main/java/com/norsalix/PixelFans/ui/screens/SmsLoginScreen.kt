/*
 * Handles SMS login and phone binding. The user enters a phone number, requests a code with a
 * 60-second resend lock and enters the code. The screen then submits either a plain SMS login or,
 * when openId is present, a verifyUser call that also carries unionId and wxToken. Both calls
 * return a token, which is saved through TokenManager before onLoginSuccess runs. The agreement
 * radio gates both login and onWeChatLogin. The sending and loggingIn flags disable their buttons
 * while a request is in flight and are reset in finally.
 */
package com.norsalix.PixelFans.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.LoginBySmsRequest
import com.norsalix.PixelFans.api.SendSmsRequest
import com.norsalix.PixelFans.api.VerifyUserRequest
import com.norsalix.PixelFans.ui.theme.primaryColor
import com.norsalix.PixelFans.utils.TokenManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 短信验证码登录。带有微信授权数据（openId）时为绑定手机号：校验验证码后把微信账号绑到该手机号并登录。
 * defaultAgreed 为 true 时协议默认已勾选（从登录页进入，协议已在登录页同意）。
 */
@Composable
fun SmsLoginScreen(
    defaultAgreed: Boolean,
    onLoginSuccess: () -> Unit,
    goPrivacyPolicy: (url: String, title: String) -> Unit,
    onBack: () -> Unit,
    onWeChatLogin: () -> Unit,
    unionId: String?,
    wxToken: String?,
    openId: String?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Remembered without a key, so a later change of defaultAgreed does not overwrite what the
    // user toggled.
    var agreed by remember { mutableStateOf(defaultAgreed) }
    var countdown by remember { mutableIntStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var loggingIn by remember { mutableStateOf(false) }
    // openId alone picks the mode: it switches the heading, the button text and the endpoint, and
    // hides the bottom entry. unionId and wxToken are sent as given, possibly null.
    val binding = !openId.isNullOrBlank()

    BackHandler(onBack = onBack)

    // 发送成功后 60 秒内不能重发
    LaunchedEffect(countdown > 0) {
        // The effect key is the Boolean countdown > 0, not countdown, so decrementing inside the
        // loop does not restart it. Setting 60 flips the key to true and starts a loop that ticks
        // once per second. Reaching 0 flips the key back, restarting the effect, whose loop then
        // exits at once.
        while (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    fun sendCode() {
        // Only the length is checked, because the phone field already drops non-digits.
        if (phone.length != 11) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        sending = true
        scope.launch {
            try {
                // A reply without a body falls to the else branch and its default message. Success
                // here compares the numeric code 200.
                val body = ApiClient.apiService.sendSmsCode(SendSmsRequest(phone)).body()
                if (body?.code == 200) {
                    // The resend lock starts only after the server accepts the request, so a
                    // failed send can be retried at once.
                    countdown = 60
                    Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, body?.message ?: "验证码发送失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "验证码发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                sending = false
            }
        }
    }

    fun login() {
        // Checks run in order and stop at the first failure. With the agreement unchecked and an
        // empty phone, only the agreement toast appears.
        when {
            !agreed -> Toast.makeText(context, "请先阅读并同意用户协议和隐私协议", Toast.LENGTH_SHORT).show()
            phone.length != 11 -> Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            code.isBlank() -> Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show()
            else -> {
                loggingIn = true
                scope.launch {
                    try {
                        // 两个接口的应答字段相同：code、msg，data 为 token
                        val (resultCode, msg, token) = if (binding) {
                            // Both branches reduce the reply to the same Triple so the success
                            // check below is shared. A null body yields three nulls and the
                            // failure toast.
                            val body = ApiClient.apiService.verifyUser(VerifyUserRequest(phone, code, unionId, wxToken, openId)).body()
                            Triple(body?.code, body?.msg, body?.data)
                        } else {
                            val body = ApiClient.apiService.loginBySms(LoginBySmsRequest(phone, code)).body()
                            Triple(body?.code, body?.msg, body?.data)
                        }
                        // Here the code is compared as the string "200". A 200 reply with a null
                        // or empty token still counts as a failure.
                        if (resultCode == "200" && !token.isNullOrEmpty()) {
                            // The token is saved before onLoginSuccess, so whatever that callback
                            // opens can already read it.
                            TokenManager.saveToken(context, token)
                            Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                            onLoginSuccess()
                        } else {
                            Toast.makeText(context, msg ?: "登录失败", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(context, "登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    } finally {
                        loggingIn = false
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .padding(horizontal = 24.dp)
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color(0xFF333333))
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = if (binding) "绑定手机号" else "手机号登录",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333)
        )
        Spacer(Modifier.height(24.dp))
        // Keeps only digits and at most 11 of them, e.g. pasting "138-0013-8000" leaves
        // "13800138000".
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it.filter(Char::isDigit).take(11) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("手机号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Same filtering, capped at 6 digits.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.weight(1f),
                label = { Text("验证码") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Spacer(Modifier.width(8.dp))
            // Disabled during a request and during the countdown, when it shows the seconds left,
            // e.g. "42s".
            TextButton(onClick = { sendCode() }, enabled = countdown == 0 && !sending) {
                Text(if (countdown > 0) "${countdown}s" else "获取验证码", color = if (countdown > 0) Color(0xFF999999) else primaryColor)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Used as a toggle: each tap flips agreed instead of only selecting it.
            RadioButton(
                selected = agreed,
                onClick = { agreed = !agreed },
                colors = RadioButtonDefaults.colors(selectedColor = primaryColor)
            )
            // Each title is wrapped in a tagged annotation whose item is the document address, so
            // a tap offset can be mapped back to the right document.
            val agreement = buildAnnotatedString {
                append("登录即同意")
                pushStringAnnotation("user", "https://agreements.example/user-agreement.pdf")
                withStyle(SpanStyle(color = primaryColor)) { append("《用户注册和服务协议》") }
                pop()
                append("、")
                pushStringAnnotation("privacy", "https://agreements.example/privacy-policy.pdf")
                withStyle(SpanStyle(color = primaryColor)) { append("《隐私协议》") }
                pop()
            }
            // Both tags are queried at the tapped offset. A tap on the plain text matches neither
            // and does nothing.
            ClickableText(
                text = agreement,
                style = TextStyle(color = Color(0xFF666666), fontSize = 12.sp),
                onClick = { offset ->
                    agreement.getStringAnnotations("user", offset, offset).firstOrNull()
                        ?.let { goPrivacyPolicy(it.item, "用户注册和服务协议") }
                    agreement.getStringAnnotations("privacy", offset, offset).firstOrNull()
                        ?.let { goPrivacyPolicy(it.item, "隐私协议") }
                }
            )
        }
        Spacer(Modifier.height(24.dp))
        // The button stays enabled when the agreement is unchecked and only its colour changes.
        // login() then shows the agreement toast.
        Button(
            onClick = { login() },
            enabled = !loggingIn,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (agreed) primaryColor else Color(0xFFCCCCCC))
        ) {
            Text(if (binding) "绑定并登录" else "登录", color = Color.White, fontSize = 16.sp)
        }
        // 绑定手机号时已经是微信登录流程，不再显示微信入口
        if (!binding) {
            Spacer(Modifier.height(40.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(R.drawable.wechat_icon),
                    contentDescription = "微信登录",
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .clickable {
                            // The same agreement gate as login, checked at tap time.
                            if (agreed) onWeChatLogin()
                            else Toast.makeText(context, "请先阅读并同意用户协议和隐私协议", Toast.LENGTH_SHORT).show()
                        },
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}
