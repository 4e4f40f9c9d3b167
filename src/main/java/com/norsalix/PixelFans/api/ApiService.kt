/*
 * Declares each backend call as a suspend Retrofit POST method that Gson-encodes its @Body and
 * decodes the reply into the typed response. Because each method returns Response<T>, a non-2xx
 * status does not throw; callers check isSuccessful and body(), while network failures still
 * throw. Paths begin with "/", so Retrofit resolves them from the host root of BASE_URL and drops
 * any path that BASE_URL carries. processPsd names a full URL that replaces BASE_URL but still
 * uses the same OkHttp client, and it returns a raw ResponseBody that the caller must close.
 */
package com.norsalix.PixelFans.api

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Only the four /login endpoints that ApiClient lists are sent without Yc-Token; every other call
 * here, verifyUser included, carries the stored token when one exists.
 */
interface ApiService {
    
    /**
     * 发送短信验证码
     */
    @POST("/login/sendSms")
    suspend fun sendSmsCode(@Body request: SendSmsRequest): Response<SendSmsResponse>
    
    /**
     * 使用短信验证码登录
     */
    @POST("/login/loginBySms")
    suspend fun loginBySms(@Body request: LoginBySmsRequest): Response<LoginBySmsResponse>
    
    /**
     * 微信授权登录
     */
    @POST("/login/wxAuthLogin")
    suspend fun weChatLogin(@Body request: WeChatLoginRequest): Response<WeChatLoginResponse>
    
    /**
     * 一键登录
     */
    @POST("/login/oneClickLogin")
    suspend fun oneClickLogin(@Body request: OneClickLoginRequest): Response<OneClickLoginResponse>
    
    /**
     * 校验用户状态
     */
    @POST("/login/verifyUser")
    suspend fun verifyUser(@Body request: VerifyUserRequest): Response<VerifyUserResponse>

    /**
     * 获取腾讯云 IM 用户签名
     */
    @POST("/chat/generateUserSig")
    suspend fun generateUserSig(@Body body: JsonObject): Response<GenerateUserSigResponse>

    /**
     * 获取 Banner
     */
    @POST("/store/banner")
    suspend fun getBanner(@Body request: BannerRequest): Response<BannerResponse>

    /**
     * 用户退出登录
     */
    @POST("/user/userLogOut")
    suspend fun userLogOut(@Body body: JsonObject): Response<UserLogOutResponse>

    /**
     * 获取产品标签列表
     */
    @POST("/store/getProductTag")
    suspend fun getProductTag(): Response<ProductTagResponse>

    /**
     * 获取推荐页产品列表
     */
    @POST("/store/product/recommendPageForDirect")
    suspend fun getRecommendPage(@Body request: RecommendPageRequest): Response<RecommendPageResponse>

    /**
     * 直营产品搜索
     */
    @POST("/store/product/searchDirectProduct")
    suspend fun searchDirectProduct(@Body request: SearchDirectProductRequest): Response<RecommendPageResponse>

    /**
     * 获取产品详情
     */
    @POST("/store/product/showProductInfo")
    suspend fun showProductInfo(@Body request: ShowProductInfoRequest): Response<ShowProductInfoResponse>

    /**
     * 获取仓库画作列表
     */
    @POST("/user/warehousePainting")
    suspend fun getWarehousePainting(@Body request: WarehousePaintingRequest): Response<WarehousePaintingResponse>

    /**
     * 提交订单
     */
    @POST("/pay/orderSubmit")
    suspend fun orderSubmit(@Body request: OrderSubmitRequest): Response<OrderSubmitResponse>

    /**
     * 请求 PSD 渲染结果
     */
    @POST("https://psd.render-host.example/process-psd")
    suspend fun processPsd(@Body request: ProcessPsdRequest): Response<okhttp3.ResponseBody>

    /**
     * 推荐帖子分页
     */
    @POST("/community/recommendPosts")
    suspend fun recommendPosts(@Body request: RecommendPostsRequest): Response<RecommendPostsResponse>

    // ========== 社区 ==========
    @POST("/community/userIndividualShow")
    suspend fun userIndividualShow(@Body request: UserIndividualShowRequest): Response<UserIndividualShowResponse>

    /**
     * Reuses RecommendPostsRequest from recommendPosts but decodes the reply into
     * LatestPostsResponse, as getLatestPost below does.
     */
    @POST("/community/concernOrPostShow")
    suspend fun concernOrPostShow(@Body request: RecommendPostsRequest): Response<LatestPostsResponse>

    @POST("/community/getLatestPost")
    suspend fun getLatestPost(@Body request: RecommendPostsRequest): Response<LatestPostsResponse>

    /**
     * Search results decode into the same LatestPostsResponse as the feed calls above.
     */
    @POST("/community/searchPost")
    suspend fun searchPost(@Body request: SearchPostRequest): Response<LatestPostsResponse>

    @POST("/community/followUser")
    suspend fun followUser(@Body request: FollowUserRequest): Response<FollowUserResponse>

    @Multipart
    @POST("/community/publish")
    suspend fun publishPost(
        @Part("text") text: RequestBody,
        @Part files: List<MultipartBody.Part>
    ): Response<PublishPostResponse>

    // ========== 用户 ==========
    @POST("/user/getSignatureAndQQ")
    suspend fun getSignatureAndQQ(): Response<SignatureAndQQResponse>

    /**
     * The request is serialized with default Gson, so any null fields are left out of the JSON.
     */
    @POST("/user/updateSignature")
    suspend fun updateSignature(@Body request: UpdateSignatureRequest): Response<UpdateSignatureResponse>

    /**
     * 发送QQ邮箱验证码
     */
    @POST("/user/sendQQmailCode")
    suspend fun sendQQMailCode(@Body request: SendQQMailCodeRequest): Response<SendQQMailCodeResponse>

    /**
     * QQ邮箱绑定
     */
    @POST("/user/authQQmailCode")
    suspend fun authQQMailCode(@Body request: AuthQQMailCodeRequest): Response<AuthQQMailCodeResponse>
}
