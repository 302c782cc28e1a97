package com.lanvino.common.controller.im

import java.util.concurrent.ConcurrentHashMap

/** Whether the remote side of each conversation is typing. */
class IsComposingSource {
    private val composing = ConcurrentHashMap<ConversationId, Boolean>()

    fun setIsComposing(conversationId: ConversationId, isComposing: Boolean) {
        composing[conversationId] = isComposing
    }

    fun isComposing(conversationId: ConversationId) = composing[conversationId] ?: false
}
