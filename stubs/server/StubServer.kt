// Stand-in for the PixelFans backend (in-memory HTTP server), used by tests and the start command;
// not part of the app.
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tencent.imsdk.v2.StubImCloud
import stubs.wechat.WeChatAppStandIn
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Random
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer private constructor(port: Int) {

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "stub-server").apply { isDaemon = true }
    }

    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    // All state below is guarded by this one lock.
    private val lock = Any()
    private val random = Random()

    private class User(val id: Int, var phone: String?, val name: String, val avatar: String, val intro: String) {
        var single = ""
        var pair = ""
        var four = ""
        var en = ""
        var qq = ""
        var deleted = false
    }

    private class Artist(val id: Int, val userId: Int)

    private class Product(
        val id: Int, val title: String, val tag: String, val artistId: Int, val onePrice: String,
        val price: String, val status: Int, val exclusive: Int, val viewCount: Int, var buyCount: Int,
        val upTime: String, val text: String?, val previews: Int
    )

    private class Banner(val id: Int, val productId: Int, val cover: String)

    private class Post(
        val id: Int, val userId: Int, val content: String, val files: List<String>, val tags: List<String>,
        val isTop: Boolean, val likeCount: Int, val viewCount: Int, val time: String
    )

    private class Order(
        val no: String, val buyer: Int, val productId: Int, val sorts: List<Int>, val amount: BigDecimal,
        val payType: String, val title: String, val signature: String
    ) {
        var paid = false
    }

    private class WxInfo(val wxToken: String, val unionId: String)

    private class Upload(val contentType: String, val bytes: ByteArray)

    private val users = LinkedHashMap<Int, User>()
    private val phoneToUser = HashMap<String, Int>()
    private val tokens = HashMap<String, Int>()
    private val artists = LinkedHashMap<Int, Artist>()
    private val tags = ArrayList<String>()
    private val products = LinkedHashMap<Int, Product>()
    private val banners = ArrayList<Banner>()
    private val posts = ArrayList<Post>()
    private val follows = HashSet<Pair<Int, Int>>() // follower to followed
    private val orders = LinkedHashMap<String, Order>()
    private val owned = HashMap<Int, MutableMap<Int, MutableMap<Int, String>>>() // user, product, sortOrder -> time
    private val smsValid = HashMap<String, String>()
    private val smsLast = HashMap<String, String>()
    private val qqValid = HashMap<String, String>()
    private val qqLast = HashMap<String, String>()
    private val wxInfos = HashMap<String, WxInfo>()
    private val wxBound = HashMap<String, Int>()
    private val uploads = HashMap<String, Upload>()
    private var nextUserId = 10001
    private var nextPostId = 1
    private var nextUploadId = 1
    private var orderSeq = 0

    init {
        loadSeed()
    }

    fun smsCodeFor(phone: String): String? = synchronized(lock) { smsLast[phone] }

    fun qqMailCodeFor(qqMail: String): String? = synchronized(lock) { qqLast[qqMail] }

    fun loginToken(phone: String): String = synchronized(lock) { issueToken(userForPhone(phone)) }

    fun revokeTokens(phone: String) {
        synchronized(lock) {
            val id = phoneToUser[phone] ?: return
            tokens.values.removeAll { it == id }
        }
    }

    fun markPaid(orderRef: String): Boolean = synchronized(lock) {
        val order = orders[orderRef] ?: return@synchronized false
        if (order.paid) return@synchronized false
        order.paid = true
        val time = now()
        val mine = owned.getOrPut(order.buyer) { HashMap() }.getOrPut(order.productId) { HashMap() }
        order.sorts.forEach { mine.putIfAbsent(it, time) }
        products[order.productId]?.let { it.buyCount++ }
        true
    }

    fun bindWeChat(openId: String, phone: String) {
        synchronized(lock) { wxBound[openId] = userForPhone(phone).id }
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
        if (current === this) current = null
    }

    private fun serve() {
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
    }

    // Seed

    private fun loadSeed() {
        val text = (javaClass.classLoader?.getResourceAsStream("seed.json")
            ?: Thread.currentThread().contextClassLoader?.getResourceAsStream("seed.json"))
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: File("stubs/server/seed.json").takeIf { it.isFile }?.readText()
            ?: error("seed.json is not on the class path")
        val seed = JsonParser.parseString(text).asJsonObject
        for (e in seed.getAsJsonArray("artists")) {
            val a = e.asJsonObject
            val user = User(a.int("userId")!!, a.str("phone"), a.str("name")!!, url(a.str("avatar")!!), a.str("introduction") ?: "")
            users[user.id] = user
            user.phone?.let { phoneToUser[it] = user.id }
            artists[a.int("artistId")!!] = Artist(a.int("artistId")!!, user.id)
        }
        seed.getAsJsonArray("tags").forEach { tags += it.asString }
        for (e in seed.getAsJsonArray("products")) {
            val p = e.asJsonObject
            val id = p.int("id")!!
            products[id] = Product(
                id, p.str("title")!!, p.str("tag")!!, p.int("artistId")!!, p.str("onePrice")!!, p.str("price")!!,
                p.int("status") ?: 1, p.int("exclusive") ?: 0, p.int("viewCount") ?: 0, p.int("buyCount") ?: 0,
                p.str("upTime")!!, p.str("text"), p.int("previews") ?: 3
            )
        }
        seed.getAsJsonArray("banners").forEachIndexed { i, e ->
            val b = e.asJsonObject
            banners += Banner(i + 1, b.int("productId")!!, url(b.str("cover")!!))
        }
        for (e in seed.getAsJsonArray("posts")) {
            val p = e.asJsonObject
            posts += Post(
                p.int("id")!!, p.int("userId")!!, p.str("content")!!, p.strList("files").map { url(it) },
                p.strList("tags"), p.get("isTop")?.asBoolean ?: false, p.int("likeCount") ?: 0,
                p.int("viewCount") ?: 0, p.str("time")!!
            )
        }
        nextPostId = (posts.maxOfOrNull { it.id } ?: 0) + 1
    }

    // HTTP

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val method = ex.requestMethod.uppercase()
            when {
                path == "/process-psd" && method == "POST" -> processPsd(ex)
                path in API_PATHS -> if (method == "POST") api(ex, path) else send(ex, 405, "text/plain", "POST only".toByteArray())
                method == "GET" || method == "HEAD" -> staticFile(ex, path)
                else -> notFound(ex)
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain; charset=utf-8", (e.toString()).toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        if (ex.requestMethod.equals("HEAD", ignoreCase = true)) {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        }
    }

    private fun notFound(ex: HttpExchange) = send(ex, 404, "text/plain", "Not Found".toByteArray())

    private fun staticFile(ex: HttpExchange, path: String) {
        when {
            path.startsWith("/img/") && path.endsWith(".png") ->
                send(ex, 200, "image/png", StubMedia.placeholderPng(path.removePrefix("/img/").removeSuffix(".png")))
            path.startsWith("/uploads/") -> {
                val upload = synchronized(lock) { uploads[path.removePrefix("/uploads/")] }
                if (upload == null) notFound(ex) else send(ex, 200, upload.contentType, upload.bytes)
            }
            path.endsWith(".pdf") ->
                send(ex, 200, "application/pdf", StubMedia.pdf(path.substringAfterLast('/').removeSuffix(".pdf")))
            else -> notFound(ex)
        }
    }

    private fun processPsd(ex: HttpExchange) {
        val req = runCatching { JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject }.getOrNull()
        val psdFile = req?.str("psdFile")
        if (req == null || psdFile.isNullOrBlank()) {
            send(ex, 400, "text/plain; charset=utf-8", "psdFile is required".toByteArray())
            return
        }
        val names = req.get("names")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val nameList = listOf("onename", "twoname", "fourname", "someone").map { it to (names.str(it) ?: "") }
        send(ex, 200, "image/png", StubMedia.renderPsd(req.str("qq") ?: "", psdFile, nameList, req.str("maskFile") ?: ""))
    }

    private fun api(ex: HttpExchange, path: String) {
        val body = ex.requestBody.readBytes()
        val token = ex.requestHeaders.getFirst("Yc-Token")
        var parts: List<MultipartPart> = emptyList()
        var req = JsonObject()
        if (path == "/community/publish") {
            parts = StubMedia.parseMultipart(body, ex.requestHeaders.getFirst("Content-Type") ?: "")
        } else if (body.isNotEmpty()) {
            val parsed = runCatching { JsonParser.parseString(body.toString(Charsets.UTF_8)) }.getOrNull()
            if (parsed == null || !(parsed.isJsonObject || parsed.isJsonNull)) {
                reply(ex, fail("请求参数错误"))
                return
            }
            if (parsed.isJsonObject) req = parsed.asJsonObject
        }
        // Stand-ins of other systems are asked outside the lock.
        val external: String? = when (path) {
            "/login/oneClickLogin" -> req.str("accessToken")?.takeIf { it.isNotBlank() }?.let { PhoneNumberAuthHelper.phoneForToken(it) }
            "/login/wxAuthLogin" -> req.str("code")?.takeIf { it.isNotBlank() }?.let { WeChatAppStandIn.openIdForCode(it) }
            else -> null
        }
        if (path == "/chat/generateUserSig") {
            val uid = synchronized(lock) { authUser(token)?.id }
            reply(ex, if (uid == null) EXPIRED else ok(StubImCloud.userSigFor(uid.toString())))
            return
        }
        val answer = synchronized(lock) {
            val me = authUser(token)
            if (path !in OPEN_PATHS && me == null) EXPIRED else route(path, req, me, external, parts)
        }
        reply(ex, answer)
    }

    private fun reply(ex: HttpExchange, answer: Any) =
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).toByteArray(Charsets.UTF_8))

    // Routes (called with the lock held)

    private fun route(path: String, req: JsonObject, me: User?, external: String?, parts: List<MultipartPart>): Any {
        return when (path) {
            "/login/sendSms" -> sendSms(req)
            "/login/loginBySms" -> {
                val phone = req.str("phone") ?: ""
                if (!checkSms(phone, req.str("code"))) fail("验证码错误") else ok(issueToken(userForPhone(phone)))
            }
            "/login/oneClickLogin" -> if (external.isNullOrBlank()) fail("一键登录失败") else ok(issueToken(userForPhone(external)))
            "/login/wxAuthLogin" -> wxAuthLogin(external)
            "/login/verifyUser" -> verifyUser(req)
            "/store/banner" -> ok(banners.map {
                mapOf(
                    "id" to it.id, "sortOrder" to it.id, "buyType" to (req.int("buyType") ?: 1),
                    "productId" to it.productId, "coverUrl" to it.cover, "status" to 1,
                    "createTime" to products[it.productId]?.upTime
                )
            })
            "/store/getProductTag" -> ok(tags.toList())
            "/store/product/recommendPageForDirect" -> {
                val tag = req.str("tag") ?: ""
                val list = products.values.filter { it.status == 1 && (tag.isBlank() || it.tag == tag) }
                ok(page(list, req) { productItem(it) })
            }
            "/store/product/searchDirectProduct" -> {
                val content = (req.str("content") ?: "").trim()
                val list = products.values.filter { it.title.contains(content, ignoreCase = true) }
                ok(page(list, req) { productItem(it) })
            }
            "/store/product/showProductInfo" -> showProductInfo(req, me!!)
            "/community/userIndividualShow" -> {
                val target = req.str("targetUserId")?.trim()?.toIntOrNull()?.let { users[it] }
                if (target == null || target.deleted) fail("用户不存在")
                else ok(mapOf("id" to target.id, "concernStatus" to concern(me!!, target.id), "introduction" to target.intro))
            }
            "/community/followUser" -> followUser(req, me!!)
            "/community/recommendPosts" -> {
                val list = visiblePosts().sortedWith(
                    compareByDescending<Post> { it.isTop }.thenByDescending { it.likeCount }.thenByDescending { it.id }
                )
                ok(pageSlice(list, req).map { postDto(it, me!!) })
            }
            "/community/getLatestPost" -> ok(page(latestPosts(), req) { postDto(it, me!!) })
            "/community/concernOrPostShow" ->
                ok(page(latestPosts().filter { (me!!.id to it.userId) in follows }, req) { postDto(it, me!!) })
            "/community/searchPost" -> {
                val content = (req.str("content") ?: "").trim()
                ok(page(latestPosts().filter { it.content.contains(content, ignoreCase = true) }, req) { postDto(it, me!!) })
            }
            "/community/publish" -> publish(parts, me!!)
            "/user/getSignatureAndQQ" -> ok(
                mapOf(
                    "userId" to me!!.id, "singleSignature" to me.single, "pairSignature" to me.pair,
                    "fourSignature" to me.four, "enSignature" to me.en, "qq" to me.qq
                )
            )
            "/user/updateSignature" -> {
                me!!.single = req.str("singleSignature") ?: ""
                me.pair = req.str("pairSignature") ?: ""
                me.en = req.str("en_signature") ?: ""
                me.four = req.str("fourSignature") ?: ""
                ok("更新成功")
            }
            "/user/sendQQmailCode" -> {
                val mail = (req.str("qqMail") ?: "").trim()
                if (!QQ_MAIL.matches(mail)) fail("QQ邮箱格式错误")
                else {
                    val code = sixDigits()
                    qqValid[mail] = code
                    qqLast[mail] = code
                    ok("发送成功")
                }
            }
            "/user/authQQmailCode" -> {
                val mail = (req.str("qqMail") ?: "").trim()
                val code = req.str("code")
                if (code.isNullOrBlank() || qqValid[mail] != code.trim()) fail("验证码错误")
                else {
                    qqValid.remove(mail)
                    me!!.qq = mail.substringBefore('@')
                    ok("绑定成功")
                }
            }
            "/user/userLogOut" -> {
                deleteAccount(me!!)
                ok("注销成功")
            }
            "/user/warehousePainting" -> warehouse(req, me!!)
            "/pay/orderSubmit" -> orderSubmit(req, me!!)
            else -> fail("接口不存在")
        }
    }

    private fun sendSms(req: JsonObject): Any {
        val phone = (req.str("phone") ?: "").trim()
        if (!PHONE.matches(phone)) return mapOf("code" to 400, "message" to "手机号格式不正确")
        val code = sixDigits()
        smsValid[phone] = code
        smsLast[phone] = code
        return mapOf("code" to 200, "message" to "发送成功")
    }

    /** A right code is used up, so it logs in once. */
    private fun checkSms(phone: String, code: String?): Boolean {
        if (code.isNullOrBlank() || smsValid[phone.trim()] != code.trim()) return false
        smsValid.remove(phone.trim())
        return true
    }

    private fun wxAuthLogin(openId: String?): Any {
        if (openId.isNullOrBlank()) return fail("微信授权失败")
        val info = wxInfos.getOrPut(openId) { WxInfo(randomHex(32), "union_" + randomHex(16)) }
        val user = wxBound[openId]?.let { users[it] }?.takeIf { !it.deleted }
        return if (user != null) {
            ok(mapOf("status" to "true", "token" to issueToken(user), "openId" to openId, "unionId" to info.unionId, "wxToken" to info.wxToken))
        } else {
            ok(mapOf("status" to "false", "openId" to openId, "wxToken" to info.wxToken, "unionId" to info.unionId))
        }
    }

    private fun verifyUser(req: JsonObject): Any {
        val phone = (req.str("phone") ?: "").trim()
        val openId = req.str("openId")?.trim()
        if (!openId.isNullOrEmpty()) {
            val info = wxInfos[openId]
            if (info == null || info.wxToken != req.str("wxToken")) return fail("微信授权已失效")
        }
        if (!checkSms(phone, req.str("captcha"))) return fail("验证码错误")
        val user = userForPhone(phone)
        if (!openId.isNullOrEmpty()) wxBound[openId] = user.id
        return ok(issueToken(user))
    }

    private fun showProductInfo(req: JsonObject, me: User): Any {
        val p = req.int("productId")?.let { products[it] } ?: return fail("作品不存在")
        val artist = artists[p.artistId]
        val artistUser = artist?.let { users[it.userId] }
        return ok(
            mapOf(
                "id" to p.id, "artistId" to p.artistId, "artistName" to artistUser?.name,
                "artistAvatarUrl" to artistUser?.avatar, "userId" to artistUser?.id,
                "isFollower" to (artistUser?.let { concern(me, it.id) } ?: 2),
                "title" to p.title, "type" to 2, "buyType" to (req.int("buyType") ?: 2), "status" to p.status,
                "giftProductPreviewVoList" to emptyList<Any>(),
                "productPreviewVoList" to (1..p.previews).map { mapOf("sortOrder" to it, "productPreview" to previewUrl(p, it)) },
                "onePrice" to p.onePrice, "price" to p.price, "tag" to listOf(p.tag),
                "concernCount" to (artistUser?.let { u -> follows.count { it.second == u.id } } ?: 0),
                "collectd" to false, "collectCount" to 0, "viewCount" to p.viewCount, "buyCount" to p.buyCount,
                "exclusive" to p.exclusive, "isMe" to (if (artistUser?.id == me.id) 1 else 0),
                "upTime" to p.upTime, "purchasedList" to ownedSorts(me.id, p.id).sorted(),
                "text" to p.text, "coverUrl" to coverUrl(p)
            )
        )
    }

    private fun followUser(req: JsonObject, me: User): Any {
        val target = req.str("followedId")?.trim()?.toIntOrNull()?.let { users[it] }
        if (target == null || target.deleted) return fail("用户不存在")
        if (target.id == me.id) return fail("不能关注自己")
        val edge = me.id to target.id
        return if (follows.remove(edge)) ok("取关成功") else {
            follows += edge
            ok("关注成功")
        }
    }

    private fun publish(parts: List<MultipartPart>, me: User): Any {
        val text = parts.firstOrNull { it.name == "text" && it.fileName == null }?.bytes?.toString(Charsets.UTF_8)?.trim() ?: ""
        val files = parts.filter { it.fileName != null }
        if (text.isEmpty() && files.isEmpty()) return fail("内容不能为空")
        val urls = files.map { part ->
            val ext = StubMedia.extensionFor(part.fileName, part.contentType)
            val name = "${nextUploadId++}.$ext"
            uploads[name] = Upload(StubMedia.contentTypeFor(ext), part.bytes)
            "$baseUrl/uploads/$name"
        }
        val tagsInText = Regex("#([^#\\s]+)").findAll(text).map { it.groupValues[1] }.toList()
        posts += Post(nextPostId++, me.id, text, urls, tagsInText, false, 0, 0, now())
        return ok("发布成功")
    }

    private fun warehouse(req: JsonObject, me: User): Any {
        val mine = owned[me.id].orEmpty().filterValues { it.isNotEmpty() }
        val groups = mine.keys.mapNotNull { products[it] }.groupBy { it.artistId }.toSortedMap()
        return ok(page(groups.entries.toList(), req) { (artistId, list) ->
            val artistUser = artists[artistId]?.let { users[it.userId] }
            mapOf(
                "artistId" to artistId, "artistName" to artistUser?.name, "artistAvatarUrl" to artistUser?.avatar,
                "warehousePreviewVos" to list.sortedBy { it.id }.map { p ->
                    mapOf(
                        "productId" to p.id, "title" to p.title,
                        "previewUrls" to mine.getValue(p.id).toSortedMap().map { (sort, time) ->
                            mapOf(
                                "sortOrder" to sort, "productPreview" to previewUrl(p, sort), "isGift" to 0,
                                "upTime" to time, "text" to "下载", "type" to 2
                            )
                        }
                    )
                }
            )
        })
    }

    private fun orderSubmit(req: JsonObject, me: User): Any {
        val p = req.str("productId")?.trim()?.toIntOrNull()?.let { products[it] } ?: return fail("作品不存在")
        if (p.status != 1) return fail("商品已下架")
        val payType = req.str("payType")?.trim()?.takeIf { it == "1" || it == "2" } ?: return fail("不支持的支付方式")
        val rawSorts = req.get("sortList")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.trim() }.orEmpty()
        if (rawSorts.isEmpty()) return fail("请选择要购买的作品")
        val sorts = rawSorts.map { it.toIntOrNull() ?: return fail("作品不存在") }.distinct().sorted()
        if (sorts.any { it !in 1..p.previews }) return fail("作品不存在")
        val mine = ownedSorts(me.id, p.id)
        if (sorts.any { it in mine }) return fail("作品已购买")
        val wholeSet = req.str("all")?.trim() == "1"
        if (wholeSet && sorts != (1..p.previews).filter { it !in mine }) return fail("作品选择有误")
        val expected = if (wholeSet && mine.isEmpty()) BigDecimal(p.price)
        else BigDecimal(p.onePrice).multiply(BigDecimal(sorts.size))
        val given = req.str("totalAmount")?.trim()?.toBigDecimalOrNull()
        if (given == null || given.compareTo(expected) != 0) return fail("金额不符")
        val no = "PF" + LocalDateTime.now().format(ORDER_TIME) + String.format("%04d", ++orderSeq % 10000)
        val title = req.str("title")?.takeIf { it.isNotBlank() } ?: p.title
        orders[no] = Order(no, me.id, p.id, sorts, expected, payType, title, req.str("signature") ?: "")
        val amount = expected.toPlainString()
        val payload = if (payType == "2") {
            val nonce = randomHex(16)
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            val sign = sha256("appid=wx_stub_app&noncestr=$nonce&package=Sign=WXPay&partnerid=1900000109&prepayid=$no&timestamp=$timestamp")
            linkedMapOf(
                "appid" to "wx_stub_app", "partnerid" to "1900000109", "prepayid" to no, "package" to "Sign=WXPay",
                "noncestr" to nonce, "timestamp" to timestamp, "sign" to sign
            )
        } else {
            mapOf("orderStr" to "out_trade_no=$no&total_amount=$amount&subject=$title")
        }
        return ok(gson.toJson(payload))
    }

    // Helpers (lock held)

    private fun authUser(token: String?): User? =
        token?.let { tokens[it] }?.let { users[it] }?.takeIf { !it.deleted }

    private fun userForPhone(phone: String): User {
        phoneToUser[phone]?.let { id -> users[id]?.takeIf { !it.deleted }?.let { return it } }
        val id = nextUserId++
        val user = User(id, phone, "用户" + phone.takeLast(4), "$baseUrl/img/avatar$id.png", "")
        users[id] = user
        phoneToUser[phone] = id
        return user
    }

    private fun issueToken(user: User): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        return token
    }

    private fun deleteAccount(user: User) {
        user.deleted = true
        tokens.values.removeAll { it == user.id }
        user.phone?.let { if (phoneToUser[it] == user.id) phoneToUser.remove(it) }
        wxBound.values.removeAll { it == user.id }
        follows.removeAll { it.first == user.id || it.second == user.id }
    }

    private fun concern(me: User, userId: Int) = if ((me.id to userId) in follows) 1 else 2

    private fun ownedSorts(userId: Int, productId: Int): Set<Int> = owned[userId]?.get(productId)?.keys.orEmpty()

    private fun visiblePosts() = posts.filter { users[it.userId]?.deleted == false }

    private fun latestPosts() = visiblePosts().sortedWith(compareByDescending<Post> { it.time }.thenByDescending { it.id })

    private fun productItem(p: Product): Map<String, Any?> {
        val artistUser = artists[p.artistId]?.let { users[it.userId] }
        return mapOf(
            "id" to p.id, "onePrice" to p.onePrice, "title" to p.title, "coverUrl" to coverUrl(p), "tag" to p.tag,
            "tagList" to listOf(p.tag), "artistId" to p.artistId, "userId" to artistUser?.id, "upTime" to p.upTime,
            "viewCount" to p.viewCount, "collectd" to false, "collectCount" to 0, "exclusive" to p.exclusive,
            "popularity" to p.viewCount + p.buyCount * 10, "buyType" to 1, "type" to 2, "buyCount" to p.buyCount,
            "status" to p.status,
            "artistVo" to mapOf(
                "artistId" to p.artistId, "artistName" to artistUser?.name,
                "artistAvatarUrl" to artistUser?.avatar, "userId" to artistUser?.id
            )
        )
    }

    private fun postDto(p: Post, me: User): Map<String, Any?> {
        val author = users[p.userId]
        return mapOf(
            "id" to p.id, "userId" to p.userId, "content" to p.content, "fileType" to (if (p.files.isEmpty()) 0 else 1),
            "status" to 1, "isTop" to p.isTop, "viewCount" to p.viewCount, "likeCount" to p.likeCount,
            "commentCount" to 0, "forwardCount" to 0, "uptime" to p.time, "createTime" to p.time, "updateTime" to p.time,
            "userName" to author?.name, "fileList" to p.files, "avatarUrl" to author?.avatar, "liked" to false,
            "tagList" to p.tags, "concernStatus" to concern(me, p.userId)
        )
    }

    private fun coverUrl(p: Product) = "$baseUrl/img/product${p.id}_cover.png"

    private fun previewUrl(p: Product, sort: Int) = "$baseUrl/img/product${p.id}_$sort.png"

    private fun url(path: String) = if (path.startsWith("http")) path else baseUrl + "/" + path.removePrefix("/")

    private fun <T> pageSlice(list: List<T>, req: JsonObject): List<T> {
        val num = (req.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = pageSize(req)
        return list.drop((num - 1) * size).take(size)
    }

    private fun <T> page(list: List<T>, req: JsonObject, map: (T) -> Any?): Map<String, Any?> = mapOf(
        "total" to list.size, "list" to pageSlice(list, req).map(map),
        "pageNum" to (req.int("pageNum") ?: 1).coerceAtLeast(1), "pageSize" to pageSize(req)
    )

    private fun pageSize(req: JsonObject) = (req.int("size") ?: 10).coerceIn(1, 100)

    private fun sixDigits() = String.format("%06d", random.nextInt(1_000_000))

    private fun randomHex(length: Int) = buildString { repeat(length) { append("0123456789abcdef"[random.nextInt(16)]) } }

    private fun sha256(text: String) = java.security.MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray()).joinToString("") { "%02X".format(it) }

    companion object {
        @Volatile
        var current: StubServer? = null

        private val sharedServer: StubServer by lazy { start() }

        /** Paths that answer without a token. */
        private val OPEN_PATHS = setOf(
            "/login/sendSms", "/login/loginBySms", "/login/oneClickLogin", "/login/wxAuthLogin", "/login/verifyUser"
        )

        private val API_PATHS = OPEN_PATHS + setOf(
            "/chat/generateUserSig", "/store/banner", "/store/getProductTag", "/store/product/recommendPageForDirect",
            "/store/product/searchDirectProduct", "/store/product/showProductInfo", "/community/userIndividualShow",
            "/community/followUser", "/community/recommendPosts", "/community/getLatestPost",
            "/community/concernOrPostShow", "/community/searchPost", "/community/publish", "/user/getSignatureAndQQ",
            "/user/updateSignature", "/user/sendQQmailCode", "/user/authQQmailCode", "/user/userLogOut",
            "/user/warehousePainting", "/pay/orderSubmit"
        )

        private val PHONE = Regex("\\d{11}")
        private val QQ_MAIL = Regex("\\d+@qq\\.com")
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val ORDER_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
        private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

        private val EXPIRED: Map<String, Any?>
            get() = mapOf("code" to "1000", "msg" to "登录已失效，请重新登录", "dateTime" to now())

        private fun now(): String = LocalDateTime.now().format(TIME)

        private fun ok(data: Any?): Map<String, Any?> = mapOf("code" to "200", "msg" to "操作成功", "data" to data, "dateTime" to now())

        private fun fail(msg: String, code: String = "500"): Map<String, Any?> = mapOf("code" to code, "msg" to msg, "dateTime" to now())

        private fun JsonObject.str(key: String): String? {
            val e: JsonElement = get(key) ?: return null
            return if (e.isJsonPrimitive) e.asString else null
        }

        private fun JsonObject.int(key: String): Int? = str(key)?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }

        private fun JsonObject.strList(key: String): List<String> =
            (get(key) as? JsonArray)?.map { it.asString }.orEmpty()

        /** Starts a server on 127.0.0.1 (port 0 picks a free one) and makes it [current]. */
        fun start(port: Int = 0): StubServer {
            val server = StubServer(port)
            server.serve()
            current = server
            return server
        }

        /** One server per class loader, started on first use; also sets the "pixelfans.server" property. */
        fun shared(): StubServer {
            val server = sharedServer
            current = server
            System.setProperty("pixelfans.server", server.baseUrl)
            return server
        }
    }
}

/** Start command: runs the stub backend on args[0] (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println(server.baseUrl)
    CountDownLatch(1).await()
}
