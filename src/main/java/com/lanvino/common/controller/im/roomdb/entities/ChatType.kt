/*
 * Conversation types with their stored numeric type id; XMPP is 1.
 */
package com.lanvino.common.controller.im.roomdb.entities

enum class ChatType(val typeId: Int) {
    XMPP(1)
}
