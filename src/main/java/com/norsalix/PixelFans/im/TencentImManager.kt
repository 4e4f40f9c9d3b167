/*
 * Connects the app to the V2TIM chat SDK: one-time SDK setup, logging in with a user ID and
 * UserSig fetched from the business API, paging the conversation list, and loading, sending and
 * marking one-to-one text messages as read. Every public suspend call switches to the main thread
 * and bridges a single SDK callback into a coroutine result. The calls depend on order: initOnce
 * must have set `initialized`, and the list and send paths also need an SDK login user. Shared
 * state is the init flag, the per-user pin marker and one UI refresh callback, which the
 * conversation listener and the pin step both fire.
 */
package com.norsalix.PixelFans.im

import android.content.Context
import com.google.gson.JsonObject
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.config.ImConfig
import com.norsalix.PixelFans.utils.TokenManager
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSendCallback
import com.tencent.imsdk.v2.V2TIMValueCallback
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 腾讯云 IM（V2）入口：SDK 初始化、登录、会话列表 / C2C 收发 / 已读等。
 *
 * 登录流程：[ensureLoginForCurrentUser] 先通过 getSignatureAndQQ 取得 `userId`，再通过 generateUserSig 取得 UserSig 并登录，
 * 登录成功后尝试置顶默认单聊 `c2c_66`。
 * 需已有 [TokenManager] 中的业务登录令牌，否则跳过登录。
 *
 * UserSig 由业务服务端签发。
 */
object TencentImManager {

    /**
     * Set only after initSDK and listener registration have both run; nothing in this object
     * clears it, so logout leaves the SDK initialised and the listener attached.
     */
    @Volatile
    private var initialized = false

    /**
     * 已成功置顶默认会话的登录用户，避免对同一登录用户重复置顶。
     */
    @Volatile
    private var attemptedPinDefaultForLoginUser: String? = null

    /**
     * The single screen to notify; setting a new callback replaces the old one, and null silences
     * all refreshes.
     */
    private var uiRefresh: (() -> Unit)? = null

    /**
     * Registered once in initOnce; every event only asks the UI to reload, so the conversation
     * lists passed in are never read.
     */
    private val conversationListener = object : V2TIMConversationListener() {
        override fun onConversationChanged(conversationList: MutableList<V2TIMConversation>?) {
            uiRefresh?.invoke()
        }

        override fun onNewConversation(conversationList: MutableList<V2TIMConversation>?) {
            uiRefresh?.invoke()
        }

        override fun onSyncServerFinish() {
            // 云端会话同步完成后再尝试置顶默认单聊
            tryPinDefaultC2cConversation()
            uiRefresh?.invoke()
        }
    }

    /** 单聊会话 ID 为 `c2c_` + 对端 userId。 */
    fun c2cConversationId(userId: String): String = "c2c_$userId"

    /**
     * Strips the prefix and trims, so "c2c_ abc " gives "abc", while "c2c_" alone or an ID without
     * the prefix gives null.
     */
    fun parseC2cPeerUserIdOrNull(conversationId: String): String? {
        if (!conversationId.startsWith("c2c_")) return null
        return conversationId.removePrefix("c2c_").trim().takeIf { it.isNotEmpty() }
    }

    /** 拉取与对端的单聊文本历史（时间正序），供聊天页展示。 */
    suspend fun loadC2cHistory(peerUserId: String, count: Int = 40): List<ImChatMessageLine> =
        withContext(Dispatchers.Main) {
            // Only checks SDK init, not login; before login the SDK call reports an error, which
            // also ends as an empty list.
            if (!initialized) return@withContext emptyList()
            suspendCancellableCoroutine { cont ->
                V2TIMManager.getMessageManager().getC2CHistoryMessageList(
                    peerUserId,
                    count,
                    null,
                    object : V2TIMValueCallback<MutableList<V2TIMMessage>> {
                        override fun onSuccess(msgs: MutableList<V2TIMMessage>?) {
                            val out = ArrayList<ImChatMessageLine>()
                            for (m in (msgs ?: emptyList()).toList()) {
                                when (m.elemType) {
                                    V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
                                        // Falls back to a synthetic key of timestamp, seq and hash
                                        // code when the SDK gives no message ID, so list rows
                                        // still get a key.
                                        val id = m.msgID?.takeIf { it.isNotBlank() }
                                            ?: "${m.timestamp}_${m.seq}_${m.hashCode()}"
                                        out.add(
                                            ImChatMessageLine(
                                                msgId = id,
                                                isSelf = m.isSelf,
                                                text = m.textElem?.text ?: "",
                                                timestampSec = m.timestamp
                                            )
                                        )
                                    }
                                    else -> { }
                                }
                            }
                            // The SDK returns newest first. Reversed, then sorted oldest first by
                            // the stable sortedBy, messages of the same second stay in sent order.
                            if (cont.isActive) cont.resume(out.asReversed().sortedBy { it.timestampSec })
                        }

                        // Any SDK error is reported as an empty history, the same as no messages
                        // at all.
                        override fun onError(code: Int, desc: String?) {
                            if (cont.isActive) cont.resume(emptyList())
                        }
                    }
                )
            }
        }

    /**
     * Resolves true only when the SDK confirms delivery; empty text, no init, or a failed message
     * creation return false without sending.
     */
    suspend fun sendC2cText(peerUserId: String, text: String): Boolean =
        withContext(Dispatchers.Main) {
            // The trimmed text is what gets sent, so "  hi " goes out as "hi" and whitespace-only
            // input returns false.
            val s = text.trim()
            if (s.isEmpty() || !initialized) return@withContext false
            val msg = V2TIMManager.getMessageManager().createTextMessage(s) ?: return@withContext false
            // The null group ID sends the message to peerUserId as a one-to-one message, with
            // priority 0 and no offline push info.
            suspendCancellableCoroutine { cont ->
                V2TIMManager.getMessageManager().sendMessage(
                    msg,
                    peerUserId,
                    null,
                    0,
                    false,
                    null,
                    object : V2TIMSendCallback<V2TIMMessage> {
                        override fun onSuccess(v2TIMMessage: V2TIMMessage?) {
                            // The isActive check keeps a late or repeated callback from resuming
                            // an already finished or cancelled continuation.
                            if (cont.isActive) cont.resume(true)
                        }

                        override fun onError(code: Int, desc: String?) {
                            if (cont.isActive) cont.resume(false)
                        }

                        override fun onProgress(percentage: Int) {
                        }
                    }
                )
            }
        }

    /**
     * Clears the unread count of the one-to-one conversation with peerUserId; a blank peer returns
     * false without calling the SDK.
     */
    suspend fun markC2cRead(peerUserId: String): Boolean =
        withContext(Dispatchers.Main) {
            if (!initialized || peerUserId.isBlank()) return@withContext false
            suspendCancellableCoroutine { cont ->
                V2TIMManager.getMessageManager().markC2CMessageAsRead(
                    peerUserId,
                    object : V2TIMCallback {
                        override fun onSuccess() {
                            if (cont.isActive) cont.resume(true)
                        }

                        override fun onError(code: Int, desc: String?) {
                            if (cont.isActive) cont.resume(false)
                        }
                    }
                )
            }
        }

    /**
     * Returns without setting the flag when the app ID is not positive, so a later call can still
     * initialise once config is valid.
     */
    fun initOnce(appContext: Context) {
        if (initialized) return
        val sdkAppId = ImConfig.sdkAppId
        if (sdkAppId <= 0) return
        val config = V2TIMSDKConfig()
        config.logLevel = V2TIMSDKConfig.V2TIM_LOG_INFO
        V2TIMManager.getInstance().initSDK(appContext.applicationContext, sdkAppId, config)
        // Added before the flag is set, and only on the first successful pass, so the listener is
        // never attached twice.
        V2TIMManager.getConversationManager().addConversationListener(conversationListener)
        initialized = true
    }

    /**
     * Pass null when the screen goes away so listener events stop calling into it.
     */
    fun setConversationUiRefreshCallback(callback: (() -> Unit)?) {
        uiRefresh = callback
    }

    /**
     * 已登录 IM 时登出，并清除默认会话置顶记录。
     */
    fun logoutIfLoggedIn() {
        if (!initialized) return
        // An empty or null login user means no session, so there is nothing to log out.
        val my = V2TIMManager.getInstance().loginUser
        if (my.isNullOrEmpty()) return
        // Cleared before logout starts, so the next login, even as the same user, tries the
        // default pin again.
        attemptedPinDefaultForLoginUser = null
        // Fire-and-forget: both results are ignored, and the method returns before the SDK
        // finishes logging out.
        V2TIMManager.getInstance().logout(object : V2TIMCallback {
            override fun onSuccess() {}

            override fun onError(code: Int, desc: String?) {}
        })
    }

    /**
     * Runs after a fresh login, on an existing session, and when server sync ends; the marker is
     * set only on success, so a failed pin is retried at the next trigger.
     */
    private fun tryPinDefaultC2cConversation() {
        val myId = V2TIMManager.getInstance().loginUser ?: return
        // myId is captured now, so the marker records the user who was logged in when the pin was
        // requested.
        if (attemptedPinDefaultForLoginUser == myId) return
        // 尝试将默认单聊 c2c_66 置顶，成功后对当前登录账号不再重复
        val defaultConvId = c2cConversationId(ImConfig.DEFAULT_PINNED_C2C_USER_ID)
        V2TIMManager.getConversationManager().pinConversation(
            defaultConvId,
            true,
            object : V2TIMCallback {
                override fun onSuccess() {
                    attemptedPinDefaultForLoginUser = myId
                    uiRefresh?.invoke()
                }

                override fun onError(code: Int, desc: String?) {
                }
            }
        )
    }

    /**
     * 通过业务接口获取 userId 与 UserSig 后登录 IM，返回登录状态。
     */
    suspend fun ensureLoginForCurrentUser(context: Context): ImLoginState {
        // Steps run in order: init, app ID check, app token check, reuse of an existing session,
        // fetch user ID, fetch UserSig, SDK login, then the pin attempt.
        return withContext(Dispatchers.Main) {
            initOnce(context)
            if (ImConfig.sdkAppId <= 0) {
                return@withContext ImLoginState.NotConfigured
            }
            if (TokenManager.getToken(context) == null) {
                return@withContext ImLoginState.SkippedNoAppToken
            }
            // 已有腾讯 IM 登录用户时直接成功
            val existingLoginUid = V2TIMManager.getInstance().loginUser
            // A live SDK session counts as success with no network calls.
            if (!existingLoginUid.isNullOrEmpty()) {
                tryPinDefaultC2cConversation()
                return@withContext ImLoginState.Success
            }
            val imUserId: String
            val userSig: String
            try {
                val idResp = ApiClient.apiService.getSignatureAndQQ()
                if (!idResp.isSuccessful) {
                    return@withContext ImLoginState.Failed("HTTP ${idResp.code()} 获取用户 ID 失败")
                }
                // The user ID is turned into text for the SDK; a missing body, data or userId ends
                // with Failed.
                imUserId = idResp.body()?.data?.userId?.toString()
                    ?: return@withContext ImLoginState.Failed("未获取到用户 ID，请确认后端 getSignatureAndQQ 返回 data.userId，且与签发 UserSig 所用 ID 一致")
                val sigResp = ApiClient.apiService.generateUserSig(JsonObject())
                if (!sigResp.isSuccessful) {
                    // A 404 gets a hint about the endpoint config; other codes use the HTTP status
                    // message.
                    val detail = if (sigResp.code() == 404) {
                        "接口不存在，请检查 ApiConfig.Endpoints.CHAT_GENERATE_USER_SIG"
                    } else {
                        sigResp.message() ?: ""
                    }
                    val hint = "HTTP ${sigResp.code()} $detail"
                    return@withContext ImLoginState.Failed(hint.trim())
                }
                val sigBody = sigResp.body()
                // The business code is compared as the string "200"; a null body also fails here,
                // with the generic message as fallback.
                if (sigBody?.code != "200") {
                    return@withContext ImLoginState.Failed(sigBody?.msg ?: "获取 UserSig 失败")
                }
                userSig = sigBody.data?.trim().orEmpty()
                if (userSig.isEmpty()) {
                    return@withContext ImLoginState.Failed("服务端未返回 UserSig（data 为空）")
                }
            } catch (e: Exception) {
                // Network and parsing exceptions from either request become Failed with the
                // exception message.
                return@withContext ImLoginState.Failed(e.message ?: "网络异常")
            }

            // Turns the SDK login callback into a Boolean; the error code and description are
            // dropped, so the caller only sees "IM 登录失败".
            val loginOk = suspendCancellableCoroutine<Boolean> { cont ->
                V2TIMManager.getInstance().login(
                    imUserId,
                    userSig,
                    object : V2TIMCallback {
                        override fun onSuccess() {
                            if (cont.isActive) cont.resume(true)
                        }

                        override fun onError(code: Int, desc: String?) {
                            if (cont.isActive) cont.resume(false)
                        }
                    }
                )
            }
            if (!loginOk) {
                return@withContext ImLoginState.Failed("IM 登录失败")
            }
            tryPinDefaultC2cConversation()
            ImLoginState.Success
        }
    }

    /**
     * Returns an empty list unless the SDK is initialised, the app ID is positive and a user is
     * logged in.
     */
    suspend fun loadConversationList(): List<ImConversationUiModel> = withContext(Dispatchers.Main) {
        if (!initialized || ImConfig.sdkAppId <= 0) return@withContext emptyList()
        if (V2TIMManager.getInstance().loginUser.isNullOrEmpty()) return@withContext emptyList()

        val all = ArrayList<V2TIMConversation>()
        var res = loadConversationPage(0)
        // Pages of 50 are joined until the SDK reports finished or a zero nextSeq; for 120
        // conversations that is three pages of 50, 50 and 20. A failed page yields null and ends
        // the loop with what was collected so far.
        while (res != null) {
            all.addAll(res.conversationList ?: emptyList())
            if (res.isFinished || res.nextSeq == 0L) break
            res = loadConversationPage(res.nextSeq)
        }
        // Title falls back from show name to user ID to group ID, then to a fixed label when all
        // are blank.
        val mapped = all.map { c ->
            ImConversationUiModel(
                conversationId = c.conversationID,
                title = c.showName?.takeIf { it.isNotBlank() }
                    ?: c.userID?.takeIf { it.isNotBlank() }
                    ?: c.groupID?.takeIf { it.isNotBlank() }
                    ?: "会话",
                faceUrl = c.faceUrl?.takeIf { it.isNotBlank() },
                lastMessageSummary = summarizeLastMessage(c.lastMessage),
                timeLabel = formatMessageTime(c.lastMessage?.timestamp ?: 0),
                unreadCount = c.unreadCount,
                isPinnedPlaceholder = false
            )
        }
        mergeWithDefaultPinnedConversation(mapped)
    }

    /**
     * 默认会话 c2c_66 置于列表最上；服务端列表中没有时补一条占位会话。
     */
    private fun mergeWithDefaultPinnedConversation(list: List<ImConversationUiModel>): List<ImConversationUiModel> {
        // Pulls the default conversation out wherever it sits and puts it first, so [A, default,
        // B] becomes [default, A, B], and an empty list becomes just the placeholder row.
        val defaultId = c2cConversationId(ImConfig.DEFAULT_PINNED_C2C_USER_ID)
        val fromServer = list.find { it.conversationId == defaultId }
        val rest = list.filter { it.conversationId != defaultId }
        // The server's own row is kept when present; only when it is absent is a placeholder with
        // zero unread and isPinnedPlaceholder true made up.
        val defaultRow = fromServer ?: ImConversationUiModel(
            conversationId = defaultId,
            title = ImConfig.DEFAULT_PINNED_CONVERSATION_TITLE,
            faceUrl = null,
            lastMessageSummary = ImConfig.DEFAULT_PINNED_PLACEHOLDER_SUBTITLE,
            timeLabel = "",
            unreadCount = 0,
            isPinnedPlaceholder = true
        )
        return listOf(defaultRow) + rest
    }

    /**
     * Resolves null on error, which the paging loop in loadConversationList reads as the end of
     * the list.
     */
    private suspend fun loadConversationPage(nextSeq: Long): V2TIMConversationResult? =
        suspendCancellableCoroutine { cont ->
            V2TIMManager.getConversationManager().getConversationList(
                nextSeq,
                50,
                object : V2TIMValueCallback<V2TIMConversationResult> {
                    override fun onSuccess(result: V2TIMConversationResult?) {
                        if (cont.isActive) cont.resume(result)
                    }

                    override fun onError(code: Int, desc: String?) {
                        if (cont.isActive) cont.resume(null)
                    }
                }
            )
        }

    private fun summarizeLastMessage(msg: V2TIMMessage?): String {
        if (msg == null) return ""
        return try {
            when (msg.elemType) {
                // Text messages show their text; blank text falls back to the text tag.
                V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> msg.textElem?.text?.takeIf { it.isNotBlank() } ?: "[文本]"
                V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> "[图片]"
                V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> "[语音]"
                V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> "[视频]"
                V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> "[文件]"
                V2TIMMessage.V2TIM_ELEM_TYPE_LOCATION -> "[位置]"
                V2TIMMessage.V2TIM_ELEM_TYPE_FACE -> "[表情]"
                V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS -> "[群提示]"
                V2TIMMessage.V2TIM_ELEM_TYPE_MERGER -> "[聊天记录]"
                else -> "[消息]"
            }
        } catch (_: Exception) {
            "[消息]"
        }
    }

    private fun formatMessageTime(timestampSec: Long): String {
        // Zero or negative timestamps get no label.
        if (timestampSec <= 0) return ""
        val nowCal = Calendar.getInstance()
        val msgCal = Calendar.getInstance()
        msgCal.timeInMillis = timestampSec * 1000L
        // Both year and day of year must match in the device's time zone; a message from the same
        // date last year does not count as today.
        val sameDay = nowCal.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR) &&
            nowCal.get(Calendar.DAY_OF_YEAR) == msgCal.get(Calendar.DAY_OF_YEAR)
        // Today shows 24-hour time, such as "09:05"; other days show month/day without the year,
        // such as "3/07".
        return if (sameDay) {
            String.format(Locale.getDefault(), "%02d:%02d", msgCal.get(Calendar.HOUR_OF_DAY), msgCal.get(Calendar.MINUTE))
        } else {
            String.format(Locale.getDefault(), "%d/%02d", msgCal.get(Calendar.MONTH) + 1, msgCal.get(Calendar.DAY_OF_MONTH))
        }
    }
}
