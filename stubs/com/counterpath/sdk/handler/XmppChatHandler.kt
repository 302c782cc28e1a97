// Stand-in for the XMPP SDK (not to be had here): the callbacks of an account's chats.
package com.counterpath.sdk.handler

import com.counterpath.sdk.XmppChat
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.*

interface XmppChatHandler {
    fun onNewChat(xmppChat: XmppChat, newChatEvent: NewChatEvent)
    fun onChatEnded(xmppChat: XmppChat, chatEndedEvent: ChatEndedEvent)
    fun onNewMessage(xmppChat: XmppChat, event: NewMessageEvent)
    fun onIsComposingMessage(xmppChat: XmppChat, isComposingMessageEvent: IsComposingMessageEvent)
    fun onSendMessageSuccess(xmppChat: XmppChat, event: SendMessageSuccessEvent)
    fun onSendMessageFailure(xmppChat: XmppChat, sendMessageFailureEvent: SendMessageFailureEvent)
    fun onMessageDelivered(xmppChat: XmppChat, event: MessageDeliveredEvent)
    fun onMessageDeliveryError(xmppChat: XmppChat, messageDeliveryErrorEvent: MessageDeliveryErrorEvent)
    fun onMessageDisplayed(xmppChat: XmppChat, messageDisplayedEvent: MessageDisplayedEvent)
    fun onMessageRead(xmppChat: XmppChat, event: MessageReadEvent)
    fun onNotifyMessageDeliveredSuccess(xmppChat: XmppChat, notifyMessageDeliveredSuccessEvent: NotifyMessageDeliveredSuccessEvent)
    fun onNotifyMessageDisplayedSuccess(xmppChat: XmppChat, notifyMessageDisplayedSuccessEvent: NotifyMessageDisplayedSuccessEvent)
    fun onValidateChatHandleResult(xmppChat: XmppChat, validateChatHandleResultEvent: ValidateChatHandleResultEvent)
    fun onError(xmppChat: XmppChat, errorEvent: ErrorEvent)
}
