// Stand-in for the XMPP SDK (not to be had here): a one-to-one chat. A chat started with an address that an
// account of this process has is paired with a chat on that account's side, which gets what this one sends.
package com.counterpath.sdk

import com.counterpath.sdk.XmppApiChat.Companion.archive
import com.counterpath.sdk.XmppApiChat.Companion.nextId
import com.counterpath.sdk.XmppApiChat.Companion.post
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.*

class XmppChat internal constructor(private val api: XmppApiChat) {
    private val handle = nextId()
    private var threadId = "thread-$handle"
    private var remote = ""
    private var peer: XmppChat? = null
    private var ended = false
    private val self get() = api.getAccount().userAtDomain

    fun handle() = handle

    fun getApi() = api

    fun addParticipant(address: String) {
        remote = address
    }

    /** Opens the chat on the peer's side: NewChat to the account that has the remote address. */
    fun start() {
        val peerApi = XmppApiChat.find(remote) ?: return
        val peerChat = XmppChat(peerApi)
        peerChat.remote = self
        peerChat.threadId = threadId
        peerChat.peer = this
        peer = peerChat
        post(peerApi) { it.onNewChat(peerChat, NewChatEvent(self)) }
    }

    /** The stand-in's chats are open from start() on. */
    fun accept() = Unit

    fun end() {
        listOfNotNull(this, peer).forEach { chat ->
            chat.ended = true
            chat.peer = null
            post(chat.api) { it.onChatEnded(chat, ChatEndedEvent(chat.handle)) }
        }
    }

    fun sendMessage(text: String) = send(text, "")

    fun replaceMessage(messageId: String, text: String, html: String) = send(text, messageId)

    /** The peer sees composing (state 2) while refreshInterval is above 0, else idle (state 1). */
    fun setComposingMessage(refreshInterval: Int, idleInterval: Int) {
        val peerChat = peer ?: return
        post(peerChat.api) { it.onIsComposingMessage(peerChat, IsComposingMessageEvent(if (refreshInterval > 0) 2 else 1)) }
    }

    /** Sends the read receipt of a received message to its sender. */
    fun notifyMessageRead2(threadId: String, messageId: String) {
        val peerChat = peer ?: return
        val now = System.currentTimeMillis()
        post(peerChat.api) { it.onMessageRead(peerChat, MessageReadEvent(messageId, now / 1000, (now % 1000).toInt(), false)) }
    }

    fun GetRemoteSyncUniqueID2(messageId: String, threadId: String) = archive[threadId to messageId] ?: 0L

    /**
     * The sender knows a message by its stanza id; the recipient by "<stanza id>/<recipient>". A message to an
     * address that no account of this process has is accepted, then bounced.
     */
    private fun send(text: String, replaces: String): Int {
        val handle = nextId()
        if (ended) {
            post(api) { it.onSendMessageFailure(this, SendMessageFailureEvent(handle)) }
            return handle
        }
        val messageId = "msg-$handle"
        val receivedId = "$messageId/$remote"
        val now = System.currentTimeMillis()
        archive[threadId to messageId] = handle.toLong()
        archive[threadId to receivedId] = handle.toLong()
        post(api) { it.onSendMessageSuccess(this, SendMessageSuccessEvent(handle, messageId, threadId, replaces)) }
        val peerChat = peer
        if (peerChat == null) {
            post(api) { it.onMessageDeliveryError(this, MessageDeliveryErrorEvent(handle, 404)) }
            return handle
        }
        val receivedReplaces = if (replaces.isEmpty()) "" else "$replaces/$remote"
        post(peerChat.api) {
            it.onNewMessage(peerChat, NewMessageEvent(self, receivedId, text, threadId, receivedReplaces, now / 1000, (now % 1000).toInt()))
        }
        post(api) { it.onMessageDelivered(this, MessageDeliveredEvent(handle, messageId, now / 1000, (now % 1000).toInt())) }
        return handle
    }
}
