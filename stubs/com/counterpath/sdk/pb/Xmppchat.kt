// Stand-in for the XMPP SDK (not to be had here): its chat events, with the fields that their handlers read.
package com.counterpath.sdk.pb

class Xmppchat {
    class XmppChatEvents {
        class NewChatEvent(val remote: String)
        class ChatEndedEvent(val xmppChatHandle: Int)
        class NewMessageEvent(
            val from: String,
            val messageId: String,
            val messageContent: String,
            val threadId: String,
            val replaces: String,
            val timestamp: Long,
            val millisecond: Int
        )
        class IsComposingMessageEvent(val state: Int)
        class SendMessageSuccessEvent(val message: Int, val messageId: String, val threadId: String, val replaces: String)
        class SendMessageFailureEvent(val message: Int)
        class MessageDeliveredEvent(val message: Int, val messageId: String, val timestamp: Long, val millisecond: Int)
        class MessageDeliveryErrorEvent(val message: Int, val messageDeliveryStatus: Int)
        class MessageDisplayedEvent
        class MessageReadEvent(val messageId: String?, val timestamp: Long, val millisecond: Int, val isDelayedDelivery: Boolean)
        class NotifyMessageDeliveredSuccessEvent
        class NotifyMessageDisplayedSuccessEvent
        class ValidateChatHandleResultEvent
        class ErrorEvent(val errorText: String)
    }
}
