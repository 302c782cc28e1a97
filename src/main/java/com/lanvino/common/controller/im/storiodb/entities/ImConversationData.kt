/*
 * Holds one conversation row as ImData stores it, with text fields empty and numbers zero until
 * set; id stays null until the row is inserted. isSelfChat compares the address part of remoteKey
 * with accountId.
 */
package com.lanvino.common.controller.im.storiodb.entities

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType

class ImConversationData {
    /** Set when the conversation is stored. */
    var id: Long? = null
    var accountId = ""
    var displayName = ""
    var modTime = 0L
    var type = 0
    var participants = ""
    var remoteKey = ""
    var isDeleted = false

    val isXmpp get() = type == ChatType.XMPP.typeId

    /** A chat with oneself: the remote address is the account itself. */
    val isSelfChat get() = BuddyKeyUtils.getImAdressFromNewBuddyKey(remoteKey) == accountId

    /**
     * Each setter changes one shared instance, and create hands that same object back, so later
     * setter calls still change it.
     */
    class ImConversationDataBuilder {
        private val data = ImConversationData()

        fun setAccountId(accountId: String) = apply { data.accountId = accountId }
        fun setDisplayName(displayName: String) = apply { data.displayName = displayName }
        fun setModTime(modTime: Long) = apply { data.modTime = modTime }
        fun setType(type: Int) = apply { data.type = type }
        fun setParticipants(participants: String) = apply { data.participants = participants }
        fun setRemoteKey(remoteKey: String) = apply { data.remoteKey = remoteKey }
        fun createImConversationData() = data
    }
}
