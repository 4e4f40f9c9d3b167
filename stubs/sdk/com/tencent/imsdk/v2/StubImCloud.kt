// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The IM cloud, in memory and shared by the whole process: every user's C2C messages and
 * conversations. [V2TIMManager] is the one device; the public functions here are the hooks for
 * the backend stub and for tests.
 */
object StubImCloud {

    internal const val ERR_SDK_NOT_INITIALIZED = 6013
    internal const val ERR_SDK_NOT_LOGGED_IN = 6014
    internal const val ERR_INVALID_PARAMETERS = 6017
    internal const val ERR_USER_SIG_INVALID = 70003

    private const val SIG_SECRET = "pixelfans-im-stub-secret"

    private class StoredMessage(
        val id: String,
        val from: String,
        val to: String,
        val elemType: Int,
        val text: String?,
        val timestamp: Long,
        val seq: Long,
    )

    private class Conversation(val peer: String) {
        var lastMessage: StoredMessage? = null
        var unread = 0
        var pinned = false
        // Larger is newer: bumped by each new message (and set when the conversation is created).
        var orderKey = 0L
    }

    private val lock = Any()
    // Key: the two user IDs, sorted, joined by "\n". One list serves both users' histories.
    private val histories = HashMap<String, MutableList<StoredMessage>>()
    // Owner -> peer -> conversation.
    private val conversations = HashMap<String, HashMap<String, Conversation>>()
    private val userNames = HashMap<String, String>()
    private var orderCounter = 0L

    /** The UserSig the backend hands out for [userId]: Base64 of HMAC-SHA256(secret, userId). */
    fun userSigFor(userId: String): String {
        // A real UserSig also encodes the SDKAppID and an expiry time; this one depends on the
        // user ID alone, so it never expires.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SIG_SECRET.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(userId.toByteArray(Charsets.UTF_8)))
    }

    /**
     * The other user sends [text] from their own phone: stored and delivered exactly like
     * [V2TIMMessageManager.sendMessage], so this device's listeners fire if [toUserId] is logged in.
     */
    fun sendC2cText(fromUserId: String, toUserId: String, text: String) {
        val msg = V2TIMMessage(newMsgId(), V2TIMMessage.V2TIM_ELEM_TYPE_TEXT, V2TIMTextElem(text))
        storeAndDeliver(fromUserId, toUserId, msg, storeInHistory = true)
    }

    /** Name shown for [userId] in other users' conversations (the user ID when unset). */
    fun setUserName(userId: String, name: String) {
        synchronized(lock) { userNames[userId] = name }
    }

    /**
     * Clears all messages, conversations and names and logs this device out. The SDK init and the
     * registered listeners stay, since the app registers its conversation listener once per process.
     */
    fun reset() {
        synchronized(lock) {
            histories.clear()
            conversations.clear()
            userNames.clear()
            orderCounter = 0
        }
        V2TIMManager.getInstance().loginUser = null
    }

    internal fun verifyUserSig(userId: String, userSig: String?): Boolean {
        if (userSig.isNullOrEmpty()) return false
        return MessageDigest.isEqual(userSigFor(userId).toByteArray(), userSig.toByteArray())
    }

    internal fun newMsgId(): String = UUID.randomUUID().toString()

    /**
     * Stores [msg] from [from] to [to] (unless only delivering), fills in its timestamp, seq and
     * sender view, and tells this device's listeners when its logged-in user takes part.
     */
    internal fun storeAndDeliver(from: String, to: String, msg: V2TIMMessage, storeInHistory: Boolean) {
        // Timestamps come from this process's clock, where the real SDK uses the server's time.
        val now = System.currentTimeMillis() / 1000
        val events = ArrayList<Pair<V2TIMConversation, Boolean>>()
        val device = V2TIMManager.getInstance().loginUser
        val stored: StoredMessage
        synchronized(lock) {
            val history = histories.getOrPut(pairKey(from, to)) { ArrayList() }
            // Only the text element is kept, so a message of any other element type is stored with
            // its type but without content.
            stored = StoredMessage(msg.msgID ?: newMsgId(), from, to, msg.elemType, msg.textElem?.text, now, history.size + 1L)
            if (storeInHistory) {
                history.add(stored)
                // A message to oneself lands in a single conversation and is not unread.
                for (owner in setOf(from, to)) {
                    val peer = if (owner == from) to else from
                    val byPeer = conversations.getOrPut(owner) { HashMap() }
                    val isNew = peer !in byPeer
                    val conv = byPeer.getOrPut(peer) { Conversation(peer) }
                    conv.lastMessage = stored
                    conv.orderKey = ++orderCounter
                    if (owner != from) conv.unread++
                    if (owner == device) events.add(snapshot(owner, conv) to isNew)
                }
            }
        }
        msg.msgID = stored.id
        msg.timestamp = stored.timestamp
        msg.seq = stored.seq
        msg.isSelf = true
        msg.userID = to
        for ((conv, isNew) in events) notifyConversation(conv, isNew)
        if (device == to && from != to) {
            val received = view(to, stored)
            post {
                for (l in V2TIMManager.getMessageManager().listeners) l.onRecvNewMessage(received)
            }
        }
    }

    /** The [count] latest messages before [beforeSeq], newest first, as the SDK pulls them from the latest one. */
    internal fun history(owner: String, peer: String, count: Int, beforeSeq: Long?): MutableList<V2TIMMessage> =
        synchronized(lock) {
            val all = histories[pairKey(owner, peer)].orEmpty()
            val older = if (beforeSeq == null) all else all.filter { it.seq < beforeSeq }
            older.takeLast(count).asReversed().mapTo(ArrayList()) { view(owner, it) }
        }

    /** Returns the changed conversation, or null when there was nothing unread. */
    internal fun markRead(owner: String, peer: String): V2TIMConversation? = synchronized(lock) {
        val conv = conversations[owner]?.get(peer)
        if (conv == null || conv.unread == 0) return null
        conv.unread = 0
        snapshot(owner, conv)
    }

    /** Returns the changed conversation, or null when the flag was already [pinned]. */
    internal fun pin(owner: String, peer: String, pinned: Boolean): V2TIMConversation? = synchronized(lock) {
        val byPeer = conversations.getOrPut(owner) { HashMap() }
        val conv = byPeer[peer] ?: if (pinned) {
            Conversation(peer).also {
                it.orderKey = ++orderCounter
                byPeer[peer] = it
            }
        } else {
            null
        }
        if (conv == null || conv.pinned == pinned) return null
        conv.pinned = pinned
        snapshot(owner, conv)
    }

    internal fun conversationPage(owner: String, offset: Long, count: Int): V2TIMConversationResult =
        synchronized(lock) {
            val sorted = conversations[owner].orEmpty().values
                .sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.orderKey })
            val from = offset.coerceAtMost(sorted.size.toLong()).toInt()
            val to = minOf(sorted.size, from + count)
            val page = sorted.subList(from, to).mapTo(ArrayList()) { snapshot(owner, it) }
            V2TIMConversationResult(page, to.toLong(), to >= sorted.size)
        }

    internal fun notifyConversation(conv: V2TIMConversation, isNew: Boolean) {
        post {
            for (l in V2TIMManager.getConversationManager().listeners) {
                if (isNew) l.onNewConversation(mutableListOf(conv)) else l.onConversationChanged(mutableListOf(conv))
            }
        }
    }

    /** Listener events go through the main looper; without one (plain JVM) they run at once. */
    internal fun post(block: () -> Unit) {
        val main = Looper.getMainLooper()
        if (main == null) block() else Handler(main).post(block)
    }

    /** Request callbacks run at once on the main thread (or without a main looper), else are posted. */
    internal fun answer(block: () -> Unit) {
        val main = Looper.getMainLooper()
        // On the main thread the callback runs inside the calling SDK method, before it returns;
        // the real SDK answers requests that go to its server later, so code that relies on this
        // order can behave differently there.
        if (main == null || main.isCurrentThread) block() else Handler(main).post(block)
    }

    private fun pairKey(a: String, b: String): String = if (a <= b) "$a\n$b" else "$b\n$a"

    private fun view(owner: String, m: StoredMessage): V2TIMMessage =
        V2TIMMessage(m.id, m.elemType, V2TIMTextElem(m.text)).also {
            it.timestamp = m.timestamp
            it.seq = m.seq
            it.isSelf = m.from == owner
            it.userID = if (m.from == owner) m.to else m.from
        }

    private fun snapshot(owner: String, conv: Conversation): V2TIMConversation =
        V2TIMConversation(
            conversationID = "c2c_${conv.peer}",
            userID = conv.peer,
            showName = userNames[conv.peer] ?: conv.peer,
            lastMessage = conv.lastMessage?.let { view(owner, it) },
            unreadCount = conv.unread,
        )
}
