package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChat
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/** A cached SDK chat with the remote address, SDK account and conversation it belongs to. */
class XmppChatInfo(
    val xmppChat: XmppChat,
    val remoteAddress: String,
    val xmppAccount: XmppAccount,
    val imConversationData: ImConversationData
)
