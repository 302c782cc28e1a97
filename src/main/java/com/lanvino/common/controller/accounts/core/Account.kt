package com.lanvino.common.controller.accounts.core

import com.counterpath.sdk.XmppAccount

/** The user's XMPP account; it may perform XMPP operations while it is registered. */
class Account(val userAtDomain: String, var sdkXmppAccount: XmppAccount? = null) {
    var isRegistered = false

    fun canPerformXmppOperations() = isRegistered
}
