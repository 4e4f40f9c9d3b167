package com.norsalix.PixelFans.config

/** 腾讯云 IM SDKAppID 与置顶占位 */
object ImConfig {
    /** 腾讯云 IM SDKAppID：设置 `pixelfans.imSdkAppId`（JVM 系统属性），未设置时为占位 0 */
    val sdkAppId: Int
        get() = System.getProperty("pixelfans.imSdkAppId")?.toIntOrNull() ?: 0
    /** 置顶会话的 C2C userId */
    const val DEFAULT_PINNED_C2C_USER_ID: String = "66"
    /**
     * Display text for the pinned conversation, paired with the user ID above.
     */
    const val DEFAULT_PINNED_CONVERSATION_TITLE: String = "像素稀饭官方"
    const val DEFAULT_PINNED_PLACEHOLDER_SUBTITLE: String = "像素的世界 满满的稀饭～"
}
