/*
 * Holds one message row as ImData stores it; id stays null until insertion, text fields may be
 * null, and numbers start at 0.
 */
package com.lanvino.common.controller.im.storiodb.entities

class InstantMessageData {
    /** Set when the message is stored. */
    var id: Long? = null
    /**
     * 0 until set; getMessages selects rows by it.
     */
    var conversationId = 0L
    var message: String? = null
    var status = 0
    var time = 0L
    var modTime = 0L
    var remoteAddress: String? = null
    var externalId: String? = null
    var timeDelivered = 0L
    var timeSeen = 0L
    var xmppThreadId: String? = null
    var uniqueID = 0L

    /**
     * Sets fields on one shared instance and returns it from create; timeSeen and uniqueID have no
     * setter and stay 0 through it.
     */
    class InstantMessageDataBuilder {
        private val data = InstantMessageData()

        fun setConversationId(conversationId: Long) = apply { data.conversationId = conversationId }
        fun setMessage(message: String) = apply { data.message = message }
        fun setStatus(status: Int) = apply { data.status = status }
        fun setTime(time: Long) = apply { data.time = time }
        fun setModTime(modTime: Long) = apply { data.modTime = modTime }
        fun setRemoteAddress(remoteAddress: String) = apply { data.remoteAddress = remoteAddress }
        fun setExternalId(externalId: String) = apply { data.externalId = externalId }
        fun setTimeDelivered(timeDelivered: Long) = apply { data.timeDelivered = timeDelivered }
        fun setXmppThreadId(xmppThreadId: String) = apply { data.xmppThreadId = xmppThreadId }
        fun createInstantMessageData() = data
    }
}
