// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

import android.content.Context

/** This device: at most one logged-in user at a time, talking to [StubImCloud]. */
class V2TIMManager private constructor() {

    @Volatile
    private var sdkAppId = 0

    /** The user logged in on this device, or null. */
    @Volatile
    var loginUser: String? = null
        internal set

    /** Fails (returns false) for a non-positive [sdkAppID]; login needs a successful init first. */
    fun initSDK(context: Context?, sdkAppID: Int, config: V2TIMSDKConfig?): Boolean {
        // Only the ID is checked and kept; context and config are ignored, where the real SDK sets
        // itself up with them.
        if (sdkAppID <= 0) return false
        sdkAppId = sdkAppID
        return true
    }

    /**
     * Checks [userSig] against [StubImCloud.userSigFor]. On success the user replaces whoever was
     * logged in, and the conversation listeners then get onSyncServerFinish.
     */
    fun login(userID: String?, userSig: String?, callback: V2TIMCallback?) {
        val error = when {
            sdkAppId <= 0 -> StubImCloud.ERR_SDK_NOT_INITIALIZED to "sdk not initialized"
            userID.isNullOrBlank() -> StubImCloud.ERR_INVALID_PARAMETERS to "userID is empty"
            // Only the user ID is checked against the signature, with no SDKAppID or expiry,
            // unlike real UserSigs, which carry both.
            !StubImCloud.verifyUserSig(userID, userSig) -> StubImCloud.ERR_USER_SIG_INVALID to "userSig is invalid"
            else -> null
        }
        if (error != null) {
            StubImCloud.answer { callback?.onError(error.first, error.second) }
            return
        }
        loginUser = userID
        StubImCloud.answer { callback?.onSuccess() }
        // The cloud is in memory, so the conversation sync is finished right away.
        StubImCloud.post {
            for (l in conversationManager.listeners) l.onSyncServerFinish()
        }
    }

    fun logout(callback: V2TIMCallback?) {
        loginUser = null
        StubImCloud.answer { callback?.onSuccess() }
    }

    companion object {
        private val instance = V2TIMManager()
        private val messageManager = V2TIMMessageManager()
        private val conversationManager = V2TIMConversationManager()

        @JvmStatic
        fun getInstance(): V2TIMManager = instance

        @JvmStatic
        fun getMessageManager(): V2TIMMessageManager = messageManager

        @JvmStatic
        fun getConversationManager(): V2TIMConversationManager = conversationManager
    }
}
