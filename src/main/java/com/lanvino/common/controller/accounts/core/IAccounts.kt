package com.lanvino.common.controller.accounts.core

import com.counterpath.sdk.XmppAccount

interface IAccounts {
    /** The app's account that owns the given SDK account, or null. */
    fun getAccount(xmppAccount: XmppAccount): Account?
}
