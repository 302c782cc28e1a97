package com.lanvino.common.controller.im.v2

/** An XMPP address; userAtDomain is the bare JID, without the resource. */
class Jid private constructor(val userAtDomain: String) {
    companion object {
        fun fromString(jid: String) = Jid(jid.substringBefore('/'))
    }
}
