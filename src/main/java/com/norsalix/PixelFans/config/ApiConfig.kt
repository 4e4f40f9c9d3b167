package com.norsalix.PixelFans.config

/**
 * XSXF API 配置
 */
object ApiConfig {
    
    // 基础地址，以 / 结尾
    val BASE_URL: String
        get() = localize("https://api.app.example/")

    /**
     * Setting `pixelfans.server` (JVM system property, e.g. "http://127.0.0.1:8080") sends every URL the
     * app opens to that server instead of the URL's own host; unset, URLs stay as given.
     */
    fun localize(url: String): String =
        System.getProperty("pixelfans.server")?.let { url.replaceFirst(Regex("^https?://[^/]+/?"), "$it/") } ?: url
    
    // 获取完整的API URL
    fun getApiUrl(endpoint: String): String {
        // BASE_URL ends with a slash and every endpoint begins with one, so one of them is dropped.
        return "$BASE_URL${endpoint.removePrefix("/")}"
    }
    
    // API端点
    object Endpoints {
        // 账号接口
        const val LOGIN = "/api/login"
        /**
         * Every path in this object begins with a slash and is a compile-time constant.
         */
        const val USER_INFO = "/api/user/info"
        
        // 社区接口
        const val GET_LATEST_POST = "/community/getLatestPost"
        const val RECOMMEND_POSTS = "/community/recommendPosts"
        const val USER_INDIVIDUAL_SHOW = "/community/userIndividualShow"
        const val PUBLISH_POST = "/community/publish"
        const val FOLLOW_USER = "/community/followUser"
        const val CONCERN_OR_POST_SHOW = "/community/concernOrPostShow"
        const val SEARCH_POST = "/community/searchPost"
        
        // 商城接口
        const val BANNER = "/store/banner"
        const val GET_PRODUCT_TAG = "/store/getProductTag"
        const val RECOMMEND_PAGE = "/store/product/recommendPageForDirect"
        const val SHOW_PRODUCT_INFO = "/store/product/showProductInfo"
        const val SEARCH_DIRECT_PRODUCT = "/store/product/searchDirectProduct"
        
        // 用户接口
        const val USER_WAREHOUSE_PAINTING = "/user/warehousePainting"
        const val USER_GET_SIGNATURE_AND_QQ = "/user/getSignatureAndQQ"
        const val USER_UPDATE_SIGNATURE = "/user/updateSignature"
        const val USER_LOG_OUT = "/user/userLogOut"
        const val USER_SEND_QQ_MAIL_CODE = "/user/sendQQmailCode"
        const val USER_AUTH_QQ_MAIL_CODE = "/user/authQQmailCode"
        
        // 支付接口
        const val PAY_ORDER_SUBMIT = "/pay/orderSubmit"
        
        // 登录接口
        const val ONE_CLICK_LOGIN = "/login/oneClickLogin"
        const val SEND_SMS_CODE = "/login/sendSms"
        const val LOGIN_BY_SMS = "/login/loginBySms"
        const val WECHAT_LOGIN = "/login/wxAuthLogin"
        const val VERIFY_USER = "/login/verifyUser"
        /**
         * This sits with the login paths but uses the /chat prefix.
         */
        const val CHAT_GENERATE_USER_SIG = "/chat/generateUserSig"
    }
}
